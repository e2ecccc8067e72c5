/*
 * Builds a weather widget as RemoteViews in two stages. updateAppWidget picks a layout from the
 * per-widget transparency setting, resolves the widget's size and city, wires tap targets and
 * returns the views at once. It then starts a coroutine on the main dispatcher that runs
 * updateWidgetAsync. That step fetches the weather and fills the same RemoteViews object: current
 * icon, temperatures, precipitation and description, then an hourly strip and a pressure, wind and
 * humidity block whose presence depends on the widget's width and height. Hourly slots are drawn
 * by setView from the shared viewIds and hourIds tables, and every temperature pair goes through
 * initTemperatureAdapter. The filled views are pushed as a full update, or as a partial update
 * with a failed refresh time if anything throws.
 */
package com.zenlanix.weatherstation.widget

import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.content.Context
import android.content.SharedPreferences
import android.location.Location
import android.os.Bundle
import android.view.View
import android.widget.RemoteViews
import androidx.core.graphics.drawable.toBitmap
import androidx.preference.PreferenceManager
import com.zenlanix.weatherstation.R
import com.zenlanix.weatherstation.entity.WeatherObject
import com.zenlanix.weatherstation.helpers.CityHelper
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
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlin.math.roundToInt

class UniversalWidget {
    companion object {
        /**
         * For each hourly slot, the ids of its time text, weather icon, primary and secondary
         * temperature views, in slot order; index i here and in hourIds describe the same slot,
         * and both hold 14 entries to match the fixed loop bound in updateWidgetAsync.
         */
        private val viewIds = arrayOf(
            Quadruple(
                R.id.time1,
                R.id.weather_icon1,
                R.id.temperature1,
                R.id.apparent_temperature1
            ),
            Quadruple(
                R.id.time2,
                R.id.weather_icon2,
                R.id.temperature2,
                R.id.apparent_temperature2
            ),
            Quadruple(
                R.id.time3,
                R.id.weather_icon3,
                R.id.temperature3,
                R.id.apparent_temperature3
            ),
            Quadruple(
                R.id.time4,
                R.id.weather_icon4,
                R.id.temperature4,
                R.id.apparent_temperature4
            ),
            Quadruple(
                R.id.time5,
                R.id.weather_icon5,
                R.id.temperature5,
                R.id.apparent_temperature5
            ),
            Quadruple(
                R.id.time6,
                R.id.weather_icon6,
                R.id.temperature6,
                R.id.apparent_temperature6
            ),
            Quadruple(
                R.id.time7,
                R.id.weather_icon7,
                R.id.temperature7,
                R.id.apparent_temperature7
            ),
            Quadruple(
                R.id.time8,
                R.id.weather_icon8,
                R.id.temperature8,
                R.id.apparent_temperature8
            ),
            Quadruple(
                R.id.time9,
                R.id.weather_icon9,
                R.id.temperature9,
                R.id.apparent_temperature9
            ),
            Quadruple(
                R.id.time10,
                R.id.weather_icon10,
                R.id.temperature10,
                R.id.apparent_temperature10
            ),
            Quadruple(
                R.id.time11,
                R.id.weather_icon11,
                R.id.temperature11,
                R.id.apparent_temperature11
            ),
            Quadruple(
                R.id.time12,
                R.id.weather_icon12,
                R.id.temperature12,
                R.id.apparent_temperature12
            ),
            Quadruple(
                R.id.time13,
                R.id.weather_icon13,
                R.id.temperature13,
                R.id.apparent_temperature13
            ),
            Quadruple(
                R.id.time14,
                R.id.weather_icon14,
                R.id.temperature14,
                R.id.apparent_temperature14
            )
        )

        /**
         * Container view of each hourly slot, switched between VISIBLE and GONE as a whole; it
         * must keep the same length and order as viewIds.
         */
        private val hourIds = intArrayOf(
            R.id.hour1,
            R.id.hour2,
            R.id.hour3,
            R.id.hour4,
            R.id.hour5,
            R.id.hour6,
            R.id.hour7,
            R.id.hour8,
            R.id.hour9,
            R.id.hour10,
            R.id.hour11,
            R.id.hour12,
            R.id.hour13,
            R.id.hour14
        )

        /**
         * Returns the RemoteViews before any weather is loaded; filling them and pushing them to
         * the AppWidgetManager happen later in updateWidgetAsync. When appWidgetOptions is null,
         * the options are read from the manager instead.
         */
        fun updateAppWidget(
            context: Context,
            appWidgetManager: AppWidgetManager,
            appWidgetId: Int,
            appWidgetOptions: Bundle? = null
        ): RemoteViews {
            val sharedPref = PreferenceManager.getDefaultSharedPreferences(context)
            // Transparency is stored per widget id: 0 picks the transparent layout, 2 the opaque
            // one, and 1 (the default) or any other value the semi-transparent one.
            val layoutId = when (sharedPref.getInt("widget_transparency$appWidgetId", 1)) {
                0 -> R.layout.widget_universal_transparent
                2 -> R.layout.widget_universal_not_transparent
                else -> R.layout.widget_universal_semi_transparent
            }
            val views = RemoteViews(context.packageName, layoutId)

            val options = appWidgetOptions ?: appWidgetManager.getAppWidgetOptions(appWidgetId)
            val inPortrait = context.resources.getBoolean(R.bool.portrait)
            // Width and height depend on orientation; they later decide which rows appear, e.g.
            // the hourly strip needs a height above 192 and the extra block a width above 300.
            val (width, height) = WidgetHelper.getWidthHeight(inPortrait, options)
            // The widget's own city, stored under its id as a string, wins over the app-wide city;
            // with neither, the bare layout is returned with no click handlers and no data load.
            val city = CityHelper.getCity(sharedPref, appWidgetId.toString())
                ?: CityHelper.getCity(sharedPref)
                ?: return views

            // Passed unchanged to setRefreshTime on both the success and the failure path.
            val showRefreshTime = sharedPref.getInt("widget_show_refresh_time$appWidgetId", 0)
            val location = city.location
            val weatherHelper = WeatherHelper(context, location, city.id)
            // Day or night at the city for the current moment, used only for the large
            // current-weather icon; hourly slots compute their own value from each forecast's
            // time.
            val isDay = SunriseSunset.isDay(location.latitude, location.longitude)
            val pendingIntent = AbstractWidget.getMainActivityIntent(context)
            // The weather icon opens the main activity even if the async load later fails; the
            // temperatures, precipitation and hourly strip get the same handler only after their
            // data has been set.
            AbstractWidget.setMainActivityOnClick(views, R.id.widget_weather_icon, pendingIntent)
            AbstractWidget.setConfigActivityOnClick(
                context,
                views,
                appWidgetId,
                UniversalWidgetConfigActivity::class.java
            )
            // Load data; updateWidgetAsync handles its own errors.
            CoroutineScope(Dispatchers.Main + Job()).launch {
                // The views object mutated here is the same instance updateAppWidget has already
                // returned to its caller.
                updateWidgetAsync(
                    weatherHelper, NetatmoClient(context), views, context, isDay, sharedPref,
                    pendingIntent, city, weatherHelper.unitHelper, width, height, showRefreshTime,
                    appWidgetId, appWidgetManager, location
                )
            }
            return views
        }

        /**
         * Fills every section of views from one weather fetch and pushes the result. Any exception
         * from the fetch or while filling skips the remaining sections and goes to the catch
         * branch.
         */
        suspend fun updateWidgetAsync(
            weatherHelper: WeatherHelper,
            netatmoClient: NetatmoClient,
            views: RemoteViews,
            context: Context,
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
                // The Netatmo banner appears only when the Netatmo client is enabled and this
                // fetch reports its status as not ok; its login button opens the client's login
                // intent with request code 0.
                if (netatmoClient.enabled && !weatherInfo.netatmoStatusOk) {
                    views.setViewVisibility(
                        R.id.netatmo_error_layout,
                        View.VISIBLE
                    )
                    val pendingIntentLogin = PendingIntent.getActivity(
                        context,
                        0,
                        netatmoClient.getLoginIntent(),
                        WidgetHelper.nullFlags
                    )
                    views.setOnClickPendingIntent(R.id.netatmo_error_login, pendingIntentLogin)
                } else {
                    // Hidden explicitly in every other case, so the banner does not depend on the
                    // layout's default.
                    views.setViewVisibility(
                        R.id.netatmo_error_layout,
                        View.GONE
                    )
                }
                val weatherDrawable = WeatherDrawable.getDrawable(
                    context,
                    isDay,
                    weatherInfo
                )
                views.setImageViewBitmap(
                    R.id.widget_weather_icon,
                    weatherDrawable.toBitmap()
                )

                val hide = settings.getBoolean("hide_equal_temp_key", true)
                var viewMode = TemperatureAdapter.getViewMode(settings)
                // Below a width of 150 only one value fits: a primary mode collapses to the
                // matching single-value mode, e.g. RealTemperaturePrimary at width 120 becomes
                // RealTemperatureOnly; other modes are left as they are.
                if (width < 150 && viewMode == ViewMode.RealTemperaturePrimary) {
                    viewMode = ViewMode.RealTemperatureOnly
                } else if (width < 150 && viewMode == ViewMode.ApparentTemperaturePrimary) {
                    viewMode = ViewMode.ApparentTemperatureOnly
                }
                val fontColorColder = AbstractWidget.getColor(context, R.color.colorTextColdDark)
                val fontColorNeutral = AbstractWidget.getColor(context, R.color.colorText)
                val fontColorWarmer = AbstractWidget.getColor(context, R.color.colorTextWarmDark)
                // When true, slot 0 of the hourly strip (the first forecast) is shown; when false
                // it is skipped and one extra slot is added at the end.
                val currentHour = PreferencesHelper.getBooleanOrSetDefault(
                    settings,
                    "current_hour_forecast_key",
                    true
                )
                // The current temperatures fill the large primary and secondary views.
                initTemperatureAdapter(
                    context, views, unitHelper,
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

                // Without a probability, both the umbrella icon and its text are removed; with
                // one, the umbrella gets a fixed question-mark icon and the value is shown as a
                // percent string.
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

                // The city name needs a height above 100.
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

                // The hourly strip needs 92 more than the city row's 100, so it shows only when
                // the height is above 192.
                if (height > 100 + 92) {
                    views.setViewVisibility(
                        R.id.widget_hourly_forecasts,
                        View.VISIBLE
                    )
                    // floor division of the width by the slot width
                    var count = width / 72
                    // Kotlin's / truncates toward zero; (width xor 72) < 0 holds only for a
                    // negative width, and then a remainder means one step down, e.g. -100 / 72 =
                    // -1 becomes -2. For width 300, 300 / 72 gives a count of 4.
                    if ((width xor 72) < 0 && count * 72 != width) --count
                    // With the current hour hidden, slot 0 is still counted but skipped, so width
                    // 300 loads slots 1 to 4 instead of 0 to 3.
                    if (!currentHour) {
                        count += 1 // hidden one
                    }

                    // All 14 slots are visited so that slots beyond count, or without a usable
                    // forecast, are set GONE; a width above 14 × 72 still shows at most 14 slots.
                    for (i in 0 until 14) {
                        // Slot i shows forecast i; slot 0 is excluded only when the current hour
                        // is turned off.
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
                                    context,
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
                        // setView returns false when forecast i is missing or has no time, which
                        // hides the slot even when it falls inside count.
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

                // The extra block needs a width above 300 and all four values; these non-null
                // checks also let the values below be used without null handling.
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
                    // is null is passed over.
                    val nextPressureForecast = weatherInfo.hourlyForecasts.
                            firstOrNull { it.time?.after(Date()) == true }
                    // The tendency code comes from the current pressure and the next forecast's
                    // pressure, which may be null, and is turned into a degree value passed with
                    // the right-pointing arrow drawable.
                    val code = PressureTendencyHelper.getCodeFromPressure(weatherInfo.pressure,
                            nextPressureForecast?.pressure)
                    val degree = PressureTendencyHelper.getDegree(code)

                    setImageViewResource(
                        views,
                        context,
                        R.id.widget_pressure_tendency_icon,
                        R.drawable.ic_baseline_arrow_right_24,
                        degree
                    )

                    views.setImageViewResource(R.id.widget_wind_icon, R.drawable.windsack)
                    // The wind direction is snapped to the nearest multiple of 45 degrees: for
                    // 100, 100 / 45 = 2.22 rounds to 2, giving 90; for 350, 7.78 rounds to 8,
                    // giving 360 rather than 0.
                    val windDirectionAngle =
                        (weatherInfo.windDeg / 45).roundToInt() * 45
                    // The direction style is read as an int stored as a string, with default 1.
                    // Values 0, 1 and 2 choose one of three arrow icon sets for the snapped angle,
                    // and 3 shows a text label built from the unsnapped degrees. Any other value
                    // changes neither view's visibility.
                    when (PreferencesHelper.getIntAsStringOrSetDefault(
                        settings,
                        "direction_wind_key",
                        1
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
                        unitHelper.getWindString(weatherInfo.windSpeed)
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
                // Success path: setRefreshTime gets false here, while the catch branch passes
                // true; then a full update replaces everything the widget shows with these views.
                AbstractWidget.setRefreshTime(
                    context,
                    weatherHelper.dateTimeHelper,
                    views,
                    showRefreshTime,
                    false,
                    appWidgetId
                )
                appWidgetManager.updateAppWidget(appWidgetId, views)
            } catch (e: Exception) {
                // partiallyUpdateAppWidget applies only the actions recorded in views so far, so
                // sections not reached in this run keep what the widget showed before.
                AbstractWidget.setRefreshTime(
                    context,
                    weatherHelper.dateTimeHelper,
                    views,
                    showRefreshTime,
                    true,
                    appWidgetId
                )
                appWidgetManager.partiallyUpdateAppWidget(appWidgetId, views)
            }
        }

        /**
         * Builds a WidgetTemperatureAdapter on the two given view ids and hands it the colours,
         * temperatures and hide setting. It serves both the current temperatures and each hourly
         * slot. The adapter object is not kept after this call.
         */
        private fun initTemperatureAdapter(
            context: Context, views: RemoteViews, unitHelper: UnitHelper,
            viewMode: ViewMode, fontColorColder: Int, fontColorNeutral: Int,
            fontColorWarmer: Int, hide: Boolean, temperature: Double?,
            apparentTemperature: Double?, primaryTemperatureId: Int,
            secondaryTemperatureId: Int
        ) {
            val temperatureAdapter =
                WidgetTemperatureAdapter(context, views, primaryTemperatureId,
                    secondaryTemperatureId, unitHelper,
                    viewMode) { false }
            temperatureAdapter.fontColorColder = fontColorColder
            temperatureAdapter.fontColorNeutral = fontColorNeutral
            temperatureAdapter.fontColorWarmer = fontColorWarmer
            // A null temperature is never assigned, so the adapter keeps its own value.
            if (temperature != null) {
                temperatureAdapter.realTemperature = temperature.toFloat()
            }
            if (apparentTemperature != null) {
                temperatureAdapter.apparentTemperature = apparentTemperature.toFloat()
            }
            temperatureAdapter.hideEqual = hide
        }

        /**
         * Fills one hourly slot from forecast number index and reports whether it did; false means
         * nothing was written, and the caller hides the slot.
         */
        private fun setView(
            weatherInfo: WeatherInfo, location: Location,
            viewMode: ViewMode, views: RemoteViews,
            weatherHelper: WeatherHelper,
            context: Context,
            unitHelper: UnitHelper,
            fontColorColder: Int,
            fontColorNeutral: Int,
            fontColorWarmer: Int,
            hide: Boolean,
            index: Int,
            timeId: Int,
            iconId: Int,
            primaryTemperatureId: Int,
            secondaryTemperatureId: Int
        ): Boolean {

            // An index past the end of the list, or a forecast without a time, yields false before
            // any view is touched.
            val hourlyForecast = weatherInfo.hourlyForecasts.getOrNull(index) ?: return false
            val date = hourlyForecast.time ?: return false

            // Day or night is judged at the forecast's own time, so each slot's icon reflects its
            // own hour.
            val isDay =
                SunriseSunset.isDay(date, location.latitude, location.longitude)
            val weatherObject = WeatherObject(date, hourlyForecast, isDay, viewMode)

            // Each slot shows one value per kind: the real temperature is the midpoint of min and
            // max, e.g. min 10 and max 14 give 12, and the apparent pair goes through
            // Helper.getAverage.
            val realTemperature = (weatherObject.minTemp + weatherObject.maxTemp) / 2
            val apparentTemperature = Helper.getAverage(weatherObject.minApparentTemp, weatherObject.maxApparentTemp)
            views.setTextViewText(
                timeId,
                weatherHelper.dateTimeHelper.getTimeStringHoursAndMinutesNoAmPm(date)
            )
            val weatherDrawable = WeatherDrawable.getDrawable(
                context,
                weatherObject
            )
            views.setImageViewBitmap(
                iconId,
                weatherDrawable.toBitmap()
            )
            initTemperatureAdapter(
            context, views, unitHelper,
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
