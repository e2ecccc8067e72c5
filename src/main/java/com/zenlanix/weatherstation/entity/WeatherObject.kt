/*
 * Wraps one Forecast with the values the lists need, computed once at construction: a Calendar at
 * its time, and the min and max real and apparent temperatures. The derived values are read when
 * the object is built, so they do not follow later changes to the forecast.
 */
package com.zenlanix.weatherstation.entity

import com.zenlanix.weatherstation.json.Forecast
import com.zenlanix.weatherstation.temperature.TemperatureAdapter
import com.zenlanix.weatherstation.temperature.ViewMode
import java.util.Calendar
import java.util.Date

/**
 * One hourly or daily forecast as the lists, widgets and details show it: its time, whether the
 * icon is drawn for day or night, and the temperature mode of the screen.
 */
class WeatherObject(
    val time: Date,
    val forecast: Forecast,
    val isDay: Boolean,
    val temperatureViewMode: ViewMode
) {
    /**
     * Each object has its own Calendar in the default time zone, set to the forecast time.
     */
    val calendar: Calendar = Calendar.getInstance().apply { this.time = this@WeatherObject.time }

    /**
     * An hourly entry has one temperature, so its minimum and maximum are that value. With no
     * temperature at all, the value is TemperatureAdapter.NO_TEMPERATURE, which views show as the
     * placeholder.
     */
    val minTemp: Double = forecast.temperatureMin ?: forecast.temperature ?: MISSING
    val maxTemp: Double = forecast.temperatureMax ?: forecast.temperature ?: MISSING
    /**
     * The apparent values stay nullable, with no placeholder, so getTemperatureText can treat them
     * as missing.
     */
    val minApparentTemp: Double? = forecast.apparentTempMin ?: forecast.apparentTemp
    val maxApparentTemp: Double? = forecast.apparentTempMax ?: forecast.apparentTemp

    companion object {
        /**
         * Converted once to Double so that the non-null minTemp and maxTemp can hold it.
         */
        private val MISSING = TemperatureAdapter.NO_TEMPERATURE.toDouble()
    }
}
