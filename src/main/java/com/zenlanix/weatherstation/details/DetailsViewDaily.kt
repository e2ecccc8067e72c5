/*
 * Fills the daily popup from one day's WeatherObject: the date, the description, min and max
 * temperatures, the shared values, the day's precipitation total and probability, and sun hours.
 * Temperatures follow the object's own view mode, the activity's hide-equal setting and the
 * forecast decimal setting.
 */
package com.zenlanix.weatherstation.details

import android.content.Context
import android.widget.TextView

import com.zenlanix.weatherstation.MainActivity
import com.zenlanix.weatherstation.R
import com.zenlanix.weatherstation.entity.WeatherObject

/**
 * The details of a daily forecast: the popup of its icon in the daily list.
 */
class DetailsViewDaily(context: Context) : DetailsView(context, R.layout.details_daily) {

    fun setData(weatherObject: WeatherObject, mainActivity: MainActivity) {
        val forecast = weatherObject.forecast
        val unitHelper = mainActivity.unitHelper
        setLine(R.id.details_time, mainActivity.dateTimeHelper.getDateStringWithShortWeekDay(weatherObject.time))
        setDescription(forecast.description)

        val viewMode = weatherObject.temperatureViewMode
        val hideEqual = mainActivity.hideEqualTemp
        val decimals = unitHelper.showTempForecastDecimals
        // A day without a min or max falls back to its single temperature. The apparent values
        // already fall back the same way in WeatherObject.
        val min = getTemperatureText(unitHelper, viewMode, hideEqual, decimals,
            forecast.temperatureMin ?: forecast.temperature, weatherObject.minApparentTemp)
        val max = getTemperatureText(unitHelper, viewMode, hideEqual, decimals,
            forecast.temperatureMax ?: forecast.temperature, weatherObject.maxApparentTemp)
        // The max is set directly, without a row of its own to hide, and is empty when missing.
        findViewById<TextView>(R.id.details_max_temperature).text = max ?: ""
        // The row shows when either text exists. A missing min becomes "", so a lone max still
        // shows, and the row hides only when both are null.
        setRow(R.id.details_temperature_layout, R.id.details_min_temperature, if (min == null && max == null) null else min ?: "")
        // The unit is shown once next to the temperatures, because getTemperatureText returns them
        // without it.
        findViewById<TextView>(R.id.details_temp_unit).text = unitHelper.tempUnit

        setValues(
            mainActivity, forecast.pressure, forecast.windSpeed, forecast.windDeg, forecast.humidity,
            forecast.cloudCover, forecast.dewPoint, forecast.uvIndex, forecast.ozone, forecast.visibility
        )

        setPrecip(
            R.id.details_precip_intensity_total to forecast.precipIntensityTotal?.let { unitHelper.getPrecipTotalString(it) },
            R.id.details_precip_probability to forecast.precipProbability?.let { unitHelper.getPercentString(it) }
        )

        setRow(R.id.details_sun_hours_layout, R.id.details_sun_hours,
            forecast.sunHours?.let { format(mainActivity, it, 1) + " " + context.getString(R.string.unit_hours) })
    }
}
