package com.zenlanix.weatherstation.widget

import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.content.Context
import android.content.SharedPreferences
import android.location.Location
import android.view.View
import android.widget.RemoteViews
import androidx.core.graphics.drawable.toBitmap
import com.zenlanix.weatherstation.R
import com.zenlanix.weatherstation.entity.WeatherObject
import com.zenlanix.weatherstation.helpers.Helper
import com.zenlanix.weatherstation.helpers.PreferencesHelper
import com.zenlanix.weatherstation.helpers.PressureTendencyHelper
import com.zenlanix.weatherstation.helpers.UnitHelper
import com.zenlanix.weatherstation.icons.WeatherDrawable
import com.zenlanix.weatherstation.json.City
import com.zenlanix.weatherstation.json.WeatherInfo
import com.zenlanix.weatherstation.netatmo.NetatmoClient
import com.zenlanix.weatherstation.sunevent.SunriseSunset
import com.zenlanix.weatherstation.temperature.TemperatureAdapter
import com.zenlanix.weatherstation.temperature.ViewMode
import com.zenlanix.weatherstation.temperature.WidgetTemperatureAdapter
import com.zenlanix.weatherstation.weather.WeatherHelper
import java.util.Date
import kotlin.math.roundToInt

class UniversalWidget {
    companion object {
        /**
         * One entry per hourly forecast slot, in the order time, icon, primary temperature and
         * secondary temperature, matching the last four parameters of setView. Index i shows
         * hourlyForecasts[i], and the 14 entries must stay in step with hourIds and the loop bound
         * below.
         */
        private val viewIds = arrayOf(
            Quadruple(
                R.id.widget_forecast_time_1,
                R.id.widget_forecast_image_1,
                R.id.widget_forecast_primary_1,
                R.id.widget_forecast_secondary_1
            ),
            Quadruple(
                R.id.widget_forecast_time_2,
                R.id.widget_forecast_image_2,
                R.id.widget_forecast_primary_2,
                R.id.widget_forecast_secondary_2
            ),
            Quadruple(
                R.id.widget_forecast_time_3,
                R.id.widget_forecast_image_3,
                R.id.widget_forecast_primary_3,
                R.id.widget_forecast_secondary_3
            ),
            Quadruple(
                R.id.widget_forecast_time_4,
                R.id.widget_forecast_image_4,
                R.id.widget_forecast_primary_4,
                R.id.widget_forecast_secondary_4
            ),
            Quadruple(
                R.id.widget_forecast_time_5,
                R.id.widget_forecast_image_5,
                R.id.widget_forecast_primary_5,
                R.id.widget_forecast_secondary_5
            ),
            Quadruple(
                R.id.widget_forecast_time_6,
                R.id.widget_forecast_image_6,
                R.id.widget_forecast_primary_6,
                R.id.widget_forecast_secondary_6
            ),
            Quadruple(
                R.id.widget_forecast_time_7,
                R.id.widget_forecast_image_7,
                R.id.widget_forecast_primary_7,
                R.id.widget_forecast_secondary_7
            ),
            Quadruple(
                R.id.widget_forecast_time_8,
                R.id.widget_forecast_image_8,
                R.id.widget_forecast_primary_8,
                R.id.widget_forecast_secondary_8
            ),
            Quadruple(
                R.id.widget_forecast_time_9,
                R.id.widget_forecast_image_9,
                R.id.widget_forecast_primary_9,
                R.id.widget_forecast_secondary_9
            ),
            Quadruple(
                R.id.widget_forecast_time_10,
                R.id.widget_forecast_image_10,
                R.id.widget_forecast_primary_10,
                R.id.widget_forecast_secondary_10
            ),
            Quadruple(
                R.id.widget_forecast_time_11,
                R.id.widget_forecast_image_11,
                R.id.widget_forecast_primary_11,
                R.id.widget_forecast_secondary_11
            ),
            Quadruple(
                R.id.widget_forecast_time_12,
                R.id.widget_forecast_image_12,
                R.id.widget_forecast_primary_12,
                R.id.widget_forecast_secondary_12
            ),
            Quadruple(
                R.id.widget_forecast_time_13,
                R.id.widget_forecast_image_13,
                R.id.widget_forecast_primary_13,
                R.id.widget_forecast_secondary_13
            ),
            Quadruple(
                R.id.widget_forecast_time_14,
                R.id.widget_forecast_image_14,
                R.id.widget_forecast_primary_14,
                R.id.widget_forecast_secondary_14
            )
        )

        /**
         * Container view for each slot in viewIds, at the same index. The update loop sets each
         * one to VISIBLE or GONE.
         */
        private val hourIds = intArrayOf(
            R.id.widget_hour_1,
            R.id.widget_hour_2,
            R.id.widget_hour_3,
            R.id.widget_hour_4,
            R.id.widget_hour_5,
            R.id.widget_hour_6,
            R.id.widget_hour_7,
            R.id.widget_hour_8,
            R.id.widget_hour_9,
            R.id.widget_hour_10,
            R.id.widget_hour_11,
            R.id.widget_hour_12,
            R.id.widget_hour_13,
            R.id.widget_hour_14
        )

        /**
         * Fills the widget views from the current weather and pushes them to appWidgetManager.
         * Width and height are checked against fixed thresholds to decide which sections appear.
         * Any exception skips the rest of the fill and falls through to the error path at the end.
         */
        suspend fun updateWidgetAsync(
            weatherHelper: WeatherHelper,
            netatmoClient: NetatmoClient,
            views: RemoteViews,
            application: Context,
            isDay: Boolean,
            settings: SharedPreferences,
            pendingIntent: PendingIntent,
            city: City,
            unitHelper: UnitHelper,
            width: Int,
            height: Int,
            showRefreshTime: Int,
            appWidgetId: Int,
            appWidgetManager: AppWidgetManager,
            location: Location
        ) {
            try {
                val weatherInfo = weatherHelper.getWeather(false)
                // The login prompt appears only when the Netatmo client is enabled and the last
                // fetch reported a bad Netatmo status. In every other case it is hidden again, so
                // an earlier error does not stay on screen.
                if (netatmoClient.enabled && !weatherInfo.netatmoStatusOk) {
                    views.setViewVisibility(
                        R.id.netatmo_error_layout,
                        View.VISIBLE
                    )
                    val pendingIntentLogin = PendingIntent.getActivity(
                        application,
                        0,
                        netatmoClient.getLoginIntent(),
                        WidgetHelper.nullFlags
                    )
                    views.setOnClickPendingIntent(R.id.netatmo_error_login, pendingIntentLogin)
                } else {
                    views.setViewVisibility(
                        R.id.netatmo_error_layout,
                        View.GONE
                    )
                }
                val weatherDrawable = WeatherDrawable.getDrawable(
                    application,
                    isDay,
                    weatherInfo
                )
                views.setImageViewBitmap(
                    R.id.widget_weather_icon,
                    weatherDrawable.toBitmap()
                )

                val hide = settings.getBoolean("hide_equal_temp_key", true)
                var viewMode = TemperatureAdapter.getViewMode(settings)
                // Narrow widgets have no room for two temperatures, so the primary/secondary modes
                // collapse to their single-value form.
                if (width < 150 && viewMode == ViewMode.RealTemperaturePrimary) {
                    viewMode = ViewMode.RealTemperatureOnly
                } else if (width < 150 && viewMode == ViewMode.ApparentTemperaturePrimary) {
                    viewMode = ViewMode.ApparentTemperatureOnly
                }
                val fontColorColder = AbstractWidget.getColor(application, R.color.colorTextColdDark)
                val fontColorNeutral = AbstractWidget.getColor(application, R.color.colorText)
                val fontColorWarmer = AbstractWidget.getColor(application, R.color.colorTextWarmDark)
                val currentHour = PreferencesHelper.getBooleanOrSetDefault(
                    settings,
                    "current_hour_forecast_key",
                    true
                )
                initTemperatureAdapter(
                    application, views, unitHelper,
                    viewMode,
                    fontColorColder,
                    fontColorNeutral,
                    fontColorWarmer,
                    hide,
                    weatherInfo.temp,
                    weatherInfo.apparentTemp,
                    R.id.widget_primary_temperature,
                    R.id.widget_secondary_temperature
                )
                AbstractWidget.setMainActivityOnClick(views,
                    R.id.widget_primary_temperature, pendingIntent)
                AbstractWidget.setMainActivityOnClick(views,
                    R.id.widget_secondary_temperature, pendingIntent)

                views.setTextViewText(
                    R.id.widget_city_country,
                    city.name
                )

                // With no precipitation probability, both the umbrella and its text are hidden
                // rather than left showing an old value.
                if (weatherInfo.precipProbability == null) {
                    views.setViewVisibility(R.id.widget_precip_probability, View.GONE)
                    views.setViewVisibility(R.id.widget_umbrella, View.GONE)
                } else {
                    views.setViewVisibility(R.id.widget_precip_probability, View.VISIBLE)
                    views.setViewVisibility(R.id.widget_umbrella, View.VISIBLE)
                    views.setImageViewResource(
                        R.id.widget_umbrella,
                        R.drawable.ic_umbrella_question
                    )
                    views.setTextViewText(
                        R.id.widget_precip_probability,
                        unitHelper.getPercentString(weatherInfo.precipProbability)
                    )
                    AbstractWidget.setMainActivityOnClick(
                       views, R.id.widget_umbrella,
                       pendingIntent
                    )
                    AbstractWidget.setMainActivityOnClick(
                       views, R.id.widget_precip_probability,
                       pendingIntent
                    )
                }

                views.setTextViewText(
                    R.id.widget_weather_detail,
                    Helper.capitalizeFirstLetter(weatherInfo.description)
                )

                // The city name needs more than 100 of height. The hourly row below needs 92 more
                // on top of that.
                if (height > 100) {
                    views.setViewVisibility(
                        R.id.widget_city_country,
                        View.VISIBLE
                    )
                } else {
                    views.setViewVisibility(
                        R.id.widget_city_country,
                        View.GONE
                    )
                }

                if (height > 100 + 92) {
                    views.setViewVisibility(
                        R.id.widget_hourly_forecasts,
                        View.VISIBLE
                    )
                    // floor division of the width by the slot width
                    var count = width / 72
                    // Kotlin's / truncates toward zero. When width and 72 have opposite signs and
                    // there is a remainder, this steps down to the floor. For example, -100 / 72
                    // gives -1, which becomes -2, while 200 / 72 stays 2.
                    if ((width xor 72) < 0 && count * 72 != width) --count
                    if (!currentHour) {
                        // Slot 0 is skipped when the current hour is not shown, so one extra index
                        // keeps the same number of visible slots. With width 216, count is 3 and
                        // slots 0..2 show; without the current hour, count is 4 and slots 1..3
                        // show.
                        count += 1 // hidden one
                    }

                    // All 14 slots are visited every time, so slots beyond count, or without data,
                    // are set to GONE. This means a widget that shrinks does not keep stale slots
                    // from a wider layout.
                    for (i in 0 until 14) {
                        // A slot is filled only if it fits the width and is not slot 0 while the
                        // current hour is hidden.
                        val doLoad = i < count && !(!currentHour && i == 0)
                        val result =
                            if (doLoad) {
                                val quadruple = viewIds[i]
                                setView(
                                    weatherInfo,
                                    location,
                                    viewMode,
                                    views,
                                    weatherHelper,
                                    application,
                                    unitHelper,
                                    fontColorColder,
                                    fontColorNeutral,
                                    fontColorWarmer,
                                    hide,
                                    i,
                                    quadruple.first,
                                    quadruple.second,
                                    quadruple.third,
                                    quadruple.fourth
                                )
                            } else {
                                false
                            }
                        // setView returns false when the forecast is missing or has no time, which
                        // hides the slot even if it fits.
                        if (result) {
                            views.setViewVisibility(hourIds[i], View.VISIBLE)
                        } else {
                            views.setViewVisibility(hourIds[i], View.GONE)
                        }
                    }
                    AbstractWidget.setMainActivityOnClick(
                            views,
                            R.id.widget_hourly_forecasts,
                            pendingIntent
                    )
                } else {
                    views.setViewVisibility(R.id.widget_hourly_forecasts, View.GONE)
                }

                // The extra row needs more than 300 of width and all four values. The null checks
                // also let the smart casts below use pressure, windDeg, windSpeed and humidity as
                // non-null.
                if (width > 300 && weatherInfo.pressure != null && weatherInfo.windDeg != null &&
                    weatherInfo.windSpeed != null && weatherInfo.humidity != null
                ) {
                    views.setViewVisibility(
                        R.id.widget_additional_info,
                        View.VISIBLE
                    )
                    views.setImageViewResource(
                        R.id.widget_pressure_icon,
                        R.drawable.air_pressure
                    )
                    views.setTextViewText(
                        R.id.widget_pressure_result,
                        unitHelper.getPressureString(weatherInfo.pressure)
                    )

                    // The tendency compares the current pressure with the first forecast strictly
                    // later than now. If there is none, null is passed on. A forecast whose time
                    // is null makes !! throw, which lands in the catch below.
                    val nextPressureForecast = weatherInfo.hourlyForecasts.
                            firstOrNull { it.time!!.after(Date()) }
                    val code = PressureTendencyHelper.getCodeFromPressure(weatherInfo.pressure,
                            nextPressureForecast?.pressure)
                    val degree = PressureTendencyHelper.getDegree(code)

                    setImageViewResource(
                        views,
                        application,
                        R.id.widget_pressure_tendency_icon,
                        R.drawable.ic_baseline_arrow_right_24,
                        degree
                    )

                    views.setImageViewResource(R.id.widget_wind_icon, R.drawable.windsack)
                    // Snaps the wind direction to the nearest multiple of 45. For example, 100°
                    // gives 2.22, which rounds to 2 and becomes 90. 350° gives 7.78, which rounds
                    // to 8 and becomes 360. The result therefore ranges from 0 to 360 inclusive.
                    val windDirectionAngle =
                        (weatherInfo.windDeg.toDouble() / 45).roundToInt() * 45
                    val defValue = 1
                    // The setting is stored as a string and read as an int, defaulting to 1 (round
                    // arrow). A value outside 0..3 matches no branch and leaves the wind arrow and
                    // label as they were.
                    when (PreferencesHelper.getIntAsStringOrSetDefault(
                        settings,
                        "direction_wind_key",
                        defValue
                    )) {
                        0 -> {
                            views.setViewVisibility(R.id.widget_wind_arrow, View.VISIBLE)
                            views.setViewVisibility(R.id.widget_wind_label, View.GONE)
                            views.setImageViewResource(
                                R.id.widget_wind_arrow,
                                getArrow(windDirectionAngle)
                            )
                        }
                        1 -> {
                            views.setViewVisibility(R.id.widget_wind_arrow, View.VISIBLE)
                            views.setViewVisibility(R.id.widget_wind_label, View.GONE)
                            views.setImageViewResource(
                                R.id.widget_wind_arrow,
                                getRoundArrow(windDirectionAngle)
                            )
                        }
                        2 -> {
                            views.setViewVisibility(R.id.widget_wind_arrow, View.VISIBLE)
                            views.setViewVisibility(R.id.widget_wind_label, View.GONE)
                            views.setImageViewResource(
                                R.id.widget_wind_arrow,
                                getReverseArrow(windDirectionAngle)
                            )
                        }
                        // Mode 3 shows a text direction built from the exact degree rather than
                        // the snapped angle.
                        3 -> {
                            views.setViewVisibility(R.id.widget_wind_arrow, View.GONE)
                            views.setViewVisibility(R.id.widget_wind_label, View.VISIBLE)
                            val windDirString = unitHelper.getWindDirString(weatherInfo.windDeg)
                            views.setTextViewText(
                                R.id.widget_wind_label,
                                windDirString
                            )
                        }
                    }
                    views.setTextViewText(
                        R.id.widget_wind_result,
                        unitHelper.getWindString(weatherInfo.windSpeed.toDouble())
                    )

                    views.setImageViewResource(R.id.widget_humidity_icon, R.drawable.humidity)
                    views.setTextViewText(
                        R.id.widget_humidity_result,
                        unitHelper.getPercentString(weatherInfo.humidity)
                    )
                } else {
                    views.setViewVisibility(
                        R.id.widget_additional_info,
                        View.GONE
                    )
                }
                // The false flag marks this refresh time as a successful update.
                AbstractWidget.setRefreshTime(
                    application,
                    weatherHelper.dateTimeHelper,
                    views,
                    showRefreshTime,
                    false,
                    appWidgetId
                )
                // Success replaces the whole widget with the fully built views.
                appWidgetManager.updateAppWidget(appWidgetId, views)
            } catch (e: Exception) {
                // The true flag marks the refresh time as coming from a failed update.
                AbstractWidget.setRefreshTime(
                    application,
                    weatherHelper.dateTimeHelper,
                    views,
                    showRefreshTime,
                    true,
                    appWidgetId
                )
                // A partial update applies only the actions recorded in views on top of what the
                // widget already shows. The last good content therefore stays, together with
                // whatever was set before the exception.
                appWidgetManager.partiallyUpdateAppWidget(appWidgetId, views)
            }
        }

        /**
         * Binds a WidgetTemperatureAdapter to the two text views and passes it the colours,
         * temperatures and hide flag. A null temperature is not assigned, so the adapter keeps its
         * own initial value.
         */
        private fun initTemperatureAdapter(
            application: Context, views: RemoteViews, unitHelper: UnitHelper,
            viewMode: ViewMode, fontColorColder: Int, fontColorNeutral: Int,
            fontColorWarmer: Int, hide: Boolean, temperature: Double?,
            apparentTemperature: Double?, primaryTemperatureId: Int,
            secondaryTemperatureId: Int
        ) {
            val temperatureAdapter =
                WidgetTemperatureAdapter(application, views, primaryTemperatureId,
                    secondaryTemperatureId, unitHelper,
                    viewMode) { false }
            temperatureAdapter.fontColorColder = fontColorColder
            temperatureAdapter.fontColorNeutral = fontColorNeutral
            temperatureAdapter.fontColorWarmer = fontColorWarmer
            if (temperature != null) {
                temperatureAdapter.realTemperature = temperature.toFloat()
            }
            if (apparentTemperature != null) {
                temperatureAdapter.apparentTemperature = apparentTemperature.toFloat()
            }
            temperatureAdapter.hideEqual = hide
        }

        /**
         * Fills one hourly slot from hourlyForecasts[index]. Returns false, touching no views,
         * when that index is out of range or its time is null. Day or night is worked out from the
         * forecast's own time and the location, not from the isDay of the current conditions.
         */
        private fun setView(
            weatherInfo: WeatherInfo, location: Location,
            viewMode: ViewMode, views: RemoteViews,
            weatherHelper: WeatherHelper,
            application: Context,
            unitHelper: UnitHelper,
            fontColorColder: Int,
            fontColorNeutral: Int,
            fontColorWarmer: Int,
            hide: Boolean,
            index: Int,
            hour: Int,
            image: Int,
            primaryTemperatureId: Int,
            secondaryTemperatureId: Int
        ): Boolean {

            val hourlyForecast = weatherInfo.hourlyForecasts.getOrNull(index) ?: return false
            val date = hourlyForecast.time ?: return false

            val isDay =
                SunriseSunset.isDay(date, location.latitude, location.longitude)
            val bo = WeatherObject(date, hourlyForecast, isDay, viewMode)

            // The slot shows the midpoint of the forecast range, so a minimum of 10 and a maximum
            // of 14 give 12.
            val realTemperature = (bo.minTemp + bo.maxTemp) / 2
            val apparentTemperature = Helper.getAverage(bo.minApparentTemp, bo.maxApparentTemp)
            views.setTextViewText(
                hour,
                weatherHelper.dateTimeHelper.getTimeStringHoursAndMinutesNoAmPm(date)
            )
            val weatherDrawable = WeatherDrawable.getDrawable(
                application,
                bo
            )
            views.setImageViewBitmap(
                image,
                weatherDrawable.toBitmap()
            )
            initTemperatureAdapter(
            application, views, unitHelper,
            viewMode,
            fontColorColder,
            fontColorNeutral,
            fontColorWarmer,
            hide,
            realTemperature,
            apparentTemperature,
                 primaryTemperatureId,
                 secondaryTemperatureId)
            return true
        }

    }


}
