/*
 * Thins an hourly forecast list for display. It walks the list once and keeps an entry whenever
 * that entry's time reaches the next due time.
 */
package com.zenlanix.weatherstation.helpers

import com.zenlanix.weatherstation.json.Forecast
import java.util.Calendar
import java.util.Date
import java.util.Locale

object ForecastHelper {
    private const val HOUR_MILLIS = 60 * 60 * 1000L

    /**
     * The hourly forecasts to show: from the start of the current hour when [currentHour] is set,
     * otherwise from the next hour, then one every [interval] hours. For example, at 14:20 with
     * interval 3 the entries of 14, 17, 20 ... are kept, or 15, 18, 21 ... without the current
     * hour. Entries without a time are dropped; the order of the list is kept.
     */
    fun getFilteredHourlyForecasts(
        hourlyForecasts: List<Forecast>,
        now: Date,
        locale: Locale,
        interval: Int,
        currentHour: Boolean
    ): List<Forecast> {
        val calendar = Calendar.getInstance(locale)
        calendar.time = now
        // Truncates now to the hour, so 14:20 becomes 14:00; with currentHour false it then moves
        // to 15:00.
        calendar.set(Calendar.MINUTE, 0)
        calendar.set(Calendar.SECOND, 0)
        calendar.set(Calendar.MILLISECOND, 0)
        if (!currentHour) calendar.add(Calendar.HOUR_OF_DAY, 1)

        var next = calendar.timeInMillis
        val result = ArrayList<Forecast>()
        for (forecast in hourlyForecasts) {
            // An entry earlier than the due time is skipped, so the list is expected in time
            // order.
            val time = forecast.time?.time ?: continue
            if (time >= next) {
                result.add(forecast)
                // The next due time counts from the kept entry, not from the start, so a gap
                // resets the grid. With interval 3, if 14:00 is kept and 17:00 is absent, 18:00 is
                // kept and 21:00 is due next. Interval 1 keeps every hour; interval 0 keeps every
                // entry from the start time on.
                next = time + interval * HOUR_MILLIS
            }
        }
        return result
    }
}
