/*
 * Renders the multi-day forecast home-screen widget. updateAppWidget picks a layout from the
 * widget's transparency setting and resolves its city. It then launches a main-thread coroutine
 * that fetches weather, fills one column per 72 width units through setView and pushes the views
 * to the AppWidgetManager. The RemoteViews object is returned before the coroutine fills it, and
 * updateSingle adds refresh click handlers to that same object. On a failed load, only a failed
 * refresh time is pushed, as a partial update.
 */
package com.zenlanix.weatherstation.widget

import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.content.Context
import android.os.Bundle
import android.view.View
import android.widget.RemoteViews
import androidx.core.graphics.drawable.toBitmap
import androidx.preference.PreferenceManager
import com.zenlanix.weatherstation.R
import com.zenlanix.weatherstation.helpers.CityHelper
import com.zenlanix.weatherstation.helpers.PreferencesHelper
import com.zenlanix.weatherstation.entity.WeatherObject
import com.zenlanix.weatherstation.icons.WeatherDrawable
import com.zenlanix.weatherstation.json.WeatherInfo
import com.zenlanix.weatherstation.temperature.ViewMode
import com.zenlanix.weatherstation.weather.WeatherHelper
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/**
 * Implementation of App Widget functionality.
 */
class DailyForecastWidget : AbstractWidget() {

    /**
     * Kept in the companion so the configuration activity can redraw a widget without a provider
     * instance.
     */
    companion object {
        // a mapping of resource IDs to day numbers (order matters)

        internal val dayIds = arrayOf(
            R.id.day1, R.id.day2, R.id.day3, R.id.day4, R.id.day5,
            R.id.day6, R.id.day7, R.id.day8, R.id.day9, R.id.day10,
            R.id.day11, R.id.day12, R.id.day13, R.id.day14
        )

        /**
         * Row i holds the time, icon and temperature views of column i. It is read with the same
         * index as dayIds and the forecast list, so reordering either array puts days in the wrong
         * columns.
         */
        internal val viewIds = arrayOf(
            Triple(R.id.time1, R.id.weather_icon1, R.id.temperature1),
            Triple(R.id.time2, R.id.weather_icon2, R.id.temperature2),
            Triple(R.id.time3, R.id.weather_icon3, R.id.temperature3),
            Triple(R.id.time4, R.id.weather_icon4, R.id.temperature4),
            Triple(R.id.time5, R.id.weather_icon5, R.id.temperature5),
            Triple(R.id.time6, R.id.weather_icon6, R.id.temperature6),
            Triple(R.id.time7, R.id.weather_icon7, R.id.temperature7),
            Triple(R.id.time8, R.id.weather_icon8, R.id.temperature8),
            Triple(R.id.time9, R.id.weather_icon9, R.id.temperature9),
            Triple(R.id.time10, R.id.weather_icon10, R.id.temperature10),
            Triple(R.id.time11, R.id.weather_icon11, R.id.temperature11),
            Triple(R.id.time12, R.id.weather_icon12, R.id.temperature12),
            Triple(R.id.time13, R.id.weather_icon13, R.id.temperature13),
            Triple(R.id.time14, R.id.weather_icon14, R.id.temperature14)
        )

        fun updateAppWidget(
            context: Context,
            appWidgetManager: AppWidgetManager,
            appWidgetId: Int,
            appWidgetOptions: Bundle? = null
        ): RemoteViews {

            val sharedPref = PreferenceManager.getDefaultSharedPreferences(context)
            // Stored per widget id. A missing value gives 1, and any value other than 0 or 2
            // selects the semi-transparent layout.
            val transparencyLevel = sharedPref.getInt("widget_transparency$appWidgetId", 1)
            val layoutId = when (transparencyLevel) {
                0 -> R.layout.widget_daily_forecast_transparent
                2 -> R.layout.widget_daily_forecast_not_transparent
                else -> R.layout.widget_daily_forecast_semi_transparent
            }
            // Construct the RemoteViews object
            val views = RemoteViews(context.packageName, layoutId)

            // The width derived from these options decides how many day columns are shown.
            val options = appWidgetOptions ?: appWidgetManager.getAppWidgetOptions(appWidgetId)
            val inPortrait = context.resources.getBoolean(R.bool.portrait)
            val (widgetWidth, widgetHeight) = WidgetHelper.getWidthHeight(inPortrait, options)
            // Tries the widget's own city first, then the default city. With neither, the bare
            // layout is returned without a config click handler and is never pushed to the
            // manager.
            val city = CityHelper.getCity(sharedPref, appWidgetId.toString())
                ?: CityHelper.getCity(sharedPref)
                ?: return views

            val showRefreshTimestampOption =
                sharedPref.getInt("widget_show_refresh_time$appWidgetId", 0)
            val wh = WeatherHelper(context, city.location, city.id)

            // When false, forecast entry 0 gets no column, and numberOfDays is raised by one so
            // the visible count stays the same.
            val currentDay =
                PreferencesHelper.getBooleanOrSetDefault(
                    sharedPref, "current_day_forecast_key", true
                )

            AbstractWidget.setConfigActivityOnClick(
                context,
                views,
                appWidgetId,
                DailyForecastWidgetConfigActivity::class.java
            )
            // Load data
            CoroutineScope(Dispatchers.Main + Job()).launch {
                // Any exception while fetching or rendering lands in the catch block.
                try {
                    val weatherInfo = wh.getWeather(false)
                    val pendingIntent = AbstractWidget.getMainActivityIntent(context)
                    // one day column per 72 units of widget width
                    val numberOfDays =
                        if (currentDay) widgetWidth.floorDiv(72)
                        else widgetWidth.floorDiv(72) + 1
                    // Example: a width of 250 gives 250 floorDiv 72 = 3. With currentDay, entries
                    // 0 to 2 are shown. Without it, numberOfDays is 4 and entries 1 to 3 are
                    // shown. All other slots up to 14 are hidden.
                    for (index in 0 until 14) {
                        if (index < numberOfDays && !(index == 0 && !currentDay)) {
                            val (viewIdTime, viewIdIcon, viewIdTemp) = viewIds[index]
                            val result = setView(
                                weatherInfo, context, views, wh, pendingIntent, index,
                                viewIdTime, viewIdIcon, viewIdTemp
                            )
                            // A day whose forecast entry is missing or has no time is hidden,
                            // since setView filled none of its views.
                            if (result) {
                                views.setViewVisibility(dayIds[index], View.VISIBLE)
                            } else {
                                views.setViewVisibility(dayIds[index], View.GONE)
                            }
                        } else {
                            views.setViewVisibility(dayIds[index], View.GONE)
                        }
                    }
                    // The false flag marks a successful refresh. The full update replaces the
                    // widget's views with this object.
                    AbstractWidget.setRefreshTime(
                        context, wh.dateTimeHelper, views, showRefreshTimestampOption, false, appWidgetId
                    )
                    appWidgetManager.updateAppWidget(appWidgetId, views)
                } catch (e: Exception) {
                    AbstractWidget.setRefreshTime(
                        context, wh.dateTimeHelper, views, showRefreshTimestampOption, true, appWidgetId
                    )
                    // A partial update applies only the actions recorded in this object, so views
                    // it never touched keep their last pushed state.
                    appWidgetManager.partiallyUpdateAppWidget(appWidgetId, views)
                }
            }
            // This is returned before the coroutine finishes. Changes a caller makes before the
            // coroutine pushes the object are part of that push.
            return views
        }

        /**
         * Fills one column from forecast entry d and returns true only if that entry exists and
         * has a time. Otherwise no view is touched and it returns false.
         */
        private fun setView(
            weatherInfo: WeatherInfo,
            context: Context,
            views: RemoteViews,
            wh: WeatherHelper,
            pi: PendingIntent,
            d: Int,
            viewIdTime: Int,
            viewIdIcon: Int,
            viewIdTemp: Int
        ): Boolean {
            weatherInfo.dailyForecasts.getOrNull(d)?.let {
                it.time?.let { time ->
                    val weather = WeatherObject(time, it, true, ViewMode.RealTemperatureOnly)
                    val icon = WeatherDrawable.getDrawable(context, weather)
                    views.setTextViewText(viewIdTime, wh.dateTimeHelper.getWeekDayStringShort(time))
                    views.setImageViewBitmap(viewIdIcon, icon.toBitmap())
                    // Shows the range as minimum, three dots, maximum, each with its unit.
                    views.setTextViewText(
                        viewIdTemp,
                        "${
                            wh.unitHelper.getTempString(
                                weather.minTemp,
                                addUnit = true
                            )
                        }...${
                            wh.unitHelper.getTempString(
                                weather.maxTemp,
                                addUnit = true
                            )
                        }"
                    )
                    // Only the icon and the temperature open the main activity. The day-name view
                    // gets no click handler here.
                    setMainActivityOnClick(views, viewIdIcon, pi)
                    setMainActivityOnClick(views, viewIdTemp, pi)
                    return true
                }
            }
            return false
        }
    }

    override fun updateSingle(
        context: Context,
        appWidgetManager: AppWidgetManager,
        appWidgetId: Int,
        appWidgetOptions: Bundle?
    ) {

        // No options bundle is passed, so the width comes from the manager's stored options.
        val views = updateAppWidget(context, appWidgetManager, appWidgetId)
        // The top and bottom refresh icons and last-updated labels all send ACTION_UPDATE_ONE for
        // this widget id.
        arrayListOf(
            R.id.widget_refresh_icon_bottom, R.id.widget_refresh_icon_top,
            R.id.widget_last_updated_bottom, R.id.widget_last_updated_top
        )
            .forEach { id ->
                views.setOnClickPendingIntent(
                    id,
                    getPendingSelfIntent(context, WidgetHelper.ACTION_UPDATE_ONE, appWidgetId)
                )
            }
    }
}
