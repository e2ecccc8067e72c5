/*
 * Two update entry points: the timer's non-forced refresh, and the clean-up that trims stored
 * history after each update.
 */
package com.zenlanix.weatherstation

import android.content.Context
import com.zenlanix.weatherstation.history.database.HistoricalDataDb
import java.util.Date

/**
 * 3,600,000 ms, a Long so that the cut-off product ends as a Long.
 */
private const val HOUR_IN_MILLIS = 3600 * 1000L

/**
 * The refresh timer's tick: an update that is not forced, so it fetches only when the refresh
 * period has passed or an update is flagged, and otherwise repaints.
 */
suspend fun autoRefreshWeather(activity: MainActivity) {
    activity.updateWeather(false)
}

/**
 * The work after each update, off the main thread: stored history older than the graph can show
 * with the longest history settings (the most values at the longest interval, plus one interval)
 * is deleted, so the database does not grow without end.
 */
fun updateWeatherBackground(context: Context, now: Date) {
    val resources = context.resources
    // Both arrays must be non-empty and hold only whole numbers, or maxOf or toInt throws.
    val maxValues = resources.getStringArray(R.array.pref_history_values_number_list_values).maxOf { it.toInt() }
    val maxInterval = resources.getStringArray(R.array.pref_history_interval_list_values).maxOf { it.toInt() }
    val db = HistoricalDataDb.create(context)
    try {
        // Example: at most 24 values 6 hours apart keeps (24 + 1) × 6 = 150 hours, and older rows
        // are deleted.
        db.historicalDataDao().deleteOldData(now.time - (maxValues + 1) * maxInterval * HOUR_IN_MILLIS)
    } finally {
        // Closed even when the delete throws.
        db.close()
    }
}
