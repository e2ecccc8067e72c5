/*
 * Schedules and triggers refreshes of the four home-screen widget types, and reports a widget's
 * size from its options bundle. Each provider class is mapped to an integer type code, and
 * getTypeFromIndex reverses that mapping. scheduleUpdate enqueues one periodic WidgetUpdateWorker
 * job per provider class, named after the class's simple name, and passes the type code as input
 * data under WIDGET_WORKER_PARAM_KEY_TYPE. cancelUpdate must use the same class so that the job
 * names match. updateAllWidgets refreshes immediately by broadcasting ACTION_UPDATE_ALL to each
 * widget class.
 */
package com.zenlanix.weatherstation.widget

import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.util.Log
import androidx.preference.PreferenceManager
import androidx.work.Constraints
import androidx.work.Data
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.NetworkType
import androidx.work.PeriodicWorkRequest
import androidx.work.WorkManager
import com.zenlanix.weatherstation.helpers.PreferencesHelper
import com.zenlanix.weatherstation.upgrade.EntitlementsHelper
import java.util.concurrent.TimeUnit

object WidgetHelper {

    const val ACTION_UPDATE_ALL = "com.zenlanix.weatherstation.widget.action.UPDATE_ALL"
    const val ACTION_UPDATE_ONE = "com.zenlanix.weatherstation.widget.action.UPDATE_ONE"
    const val WIDGET_TYPE_MINIMAL = 1
    const val WIDGET_TYPE_MIDDLE = 2
    const val WIDGET_TYPE_BIG = 3
    const val WIDGET_TYPE_DAILY_FORECAST = 4
    const val WIDGET_TYPE_UNKNOWN = 100

    // PendingIntent flags; FLAG_IMMUTABLE is only available from API 23
    val updateFlags =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        } else {
            PendingIntent.FLAG_UPDATE_CURRENT
        }

    /**
     * Carries only the immutability flag, without FLAG_UPDATE_CURRENT; below API 23 no flags are
     * set.
     */
    val nullFlags =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            PendingIntent.FLAG_IMMUTABLE
        } else {
            0
        }

    private val TAG = "WidgetHelper"

    /**
     * Portrait pairs the minimum width with the maximum height, and landscape pairs the maximum
     * width with the minimum height; any missing option reads as 0.
     */
    fun getWidthHeight(isPortrait: Boolean, options: Bundle): Pair<Int, Int> {
        val height: Int = options.getInt(AppWidgetManager.OPTION_APPWIDGET_MAX_HEIGHT)
        val width: Int = options.getInt(AppWidgetManager.OPTION_APPWIDGET_MAX_WIDTH)
        val minHeight: Int = options.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT)
        val minWidth: Int = options.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH)

        return if (isPortrait) Pair(minWidth, height) else Pair(width, minHeight)
    }

    fun scheduleUpdate(context: Context, type: Class<out AppWidgetProvider>) {

        val sp = PreferenceManager.getDefaultSharedPreferences(context)
        // using shorter interval by default for premium users


        val refreshFrequency = if (EntitlementsHelper.hasPremiumEntitlement) 15 else 30

        // The preference value, or refreshFrequency as its default, is doubled, so a premium
        // default of 15 becomes a 30-minute period and a non-premium default of 30 becomes 60.
        val widgetSourceFrequencyMin = 2 *  PreferencesHelper.getIntAsStringOrSetDefault(      sp,
            "refresh_frequency_key",
            refreshFrequency
        )

        val widgetSourceFreq: Long = widgetSourceFrequencyMin.toLong()
        // The initial delay equals the period, so the first run waits a full interval; runs also
        // wait for a network connection and a battery that is not low.
        val periodicWorkRequestBuilder =
            PeriodicWorkRequest.Builder(
                WidgetUpdateWorker::class.java,
                widgetSourceFreq,
                TimeUnit.MINUTES
            )
                .setInitialDelay(widgetSourceFreq, TimeUnit.MINUTES)
                .setConstraints(
                    Constraints.Builder()
                        .setRequiredNetworkType(NetworkType.CONNECTED)
                        .setRequiresBatteryNotLow(true)
                        .build()
                )

        // add type
        val data: Data = Data.Builder().putInt(WIDGET_WORKER_PARAM_KEY_TYPE, getIndexFromType(type)).build()
        // The worker reads the type code from this data; a class outside the four widgets is sent
        // as WIDGET_TYPE_UNKNOWN (100).
        val periodicWorkRequest = periodicWorkRequestBuilder.setInputData(data).build()
        Log.i(TAG, "Scheduling PeriodicWorkRequest with name ${type.simpleName} every $widgetSourceFreq minutes")
        // With KEEP, an existing job of the same name stays unchanged, so a new interval only
        // applies once cancelUpdate has removed the old job.
        WorkManager.getInstance(context)
            .enqueueUniquePeriodicWork(
                type.simpleName!!, ExistingPeriodicWorkPolicy.KEEP,
                periodicWorkRequest
            )
    }

    /**
     * Sends an explicit broadcast to the given provider class, asking it to refresh all of its
     * instances.
     */
    private fun updateParticularType(context: Context, type: Class<out AbstractWidget>) {
        val intent = Intent(context, type)
        intent.action = ACTION_UPDATE_ALL
        context.sendBroadcast(intent)
    }

    fun updateAllWidgets(context: Context) {
        updateParticularType(context, MinimalWidget::class.java)
        updateParticularType(context, MiddleWidget::class.java)
        updateParticularType(context, BigWidget::class.java)
        updateParticularType(context, DailyForecastWidget::class.java)
    }

    /**
     * Cancels the job by the same simple name that scheduleUpdate used for this class.
     */
    fun cancelUpdate(context: Context, type: Class<out AppWidgetProvider>) {
        Log.i(TAG, "Cancelling UniqueWork with name ${type.simpleName}")
        WorkManager.getInstance(context).cancelUniqueWork(type.simpleName!!)
    }

    /**
     * Reverses getIndexFromType; WIDGET_TYPE_UNKNOWN and any other unmatched code give null.
     */
    fun getTypeFromIndex(index: Int): Class<out AbstractWidget>? {
        return when (index) {
            WIDGET_TYPE_MINIMAL -> MinimalWidget::class.java
            WIDGET_TYPE_MIDDLE -> MiddleWidget::class.java
            WIDGET_TYPE_BIG -> BigWidget::class.java
            WIDGET_TYPE_DAILY_FORECAST -> DailyForecastWidget::class.java
            else -> null
        }
    }

    fun getIndexFromType(type: Class<out AppWidgetProvider?>): Int {
        return when (type) {
            MinimalWidget::class.java -> WIDGET_TYPE_MINIMAL
            MiddleWidget::class.java -> WIDGET_TYPE_MIDDLE
            BigWidget::class.java -> WIDGET_TYPE_BIG
            DailyForecastWidget::class.java -> WIDGET_TYPE_DAILY_FORECAST
            else -> WIDGET_TYPE_UNKNOWN
        }
    }

    /**
     * This input-data key is shared between scheduleUpdate and the worker that reads the widget
     * type.
     */
    const val WIDGET_WORKER_PARAM_KEY_TYPE = "type"
}
