/*
 * Fills the hourly popup from one hour's WeatherObject: the time, the description, a single
 * temperature line, the shared values, and the hour's precipitation intensity and probability.
 * Unlike the daily popup, it reads the forecast's own temperature and apparent temperature instead
 * of min and max. It also shows the hourly intensity rather than a day's total.
 */
package com.zenlanix.weatherstation.details

import android.content.Context
import android.widget.TextView

import com.zenlanix.weatherstation.MainActivity
import com.zenlanix.weatherstation.R
import com.zenlanix.weatherstation.entity.WeatherObject

/**
 * The details of an hourly forecast: the popup of its icon in the hourly list.
 */
class DetailsViewHourly(context: Context) : DetailsView(context, R.layout.details_hourly) {

    fun setData(weatherObject: WeatherObject, mainActivity: MainActivity) {
        val forecast = weatherObject.forecast
        val unitHelper = mainActivity.unitHelper
        // Shows the time of day, with the date added when the hour is not today, as for hours
        // after midnight.
        setLine(R.id.details_time, mainActivity.dateTimeHelper.getTimeStringWithMinutesEvtlWithDate(weatherObject.time))
        setDescription(forecast.description)

        // A null result, when both temperatures are missing, hides the whole temperature row.
        setRow(R.id.details_temperature_layout, R.id.details_temperature, getTemperatureText(
            unitHelper, weatherObject.temperatureViewMode, mainActivity.hideEqualTemp,
            unitHelper.showTempForecastDecimals, forecast.temperature, forecast.apparentTemp
        ))
        findViewById<TextView>(R.id.details_temp_unit).text = unitHelper.tempUnit

        setValues(
            mainActivity, forecast.pressure, forecast.windSpeed, forecast.windDeg, forecast.humidity,
            forecast.cloudCover, forecast.dewPoint, forecast.uvIndex, forecast.ozone, forecast.visibility
        )

        setPrecip(
            R.id.details_precip_intensity to forecast.precipIntensity?.let { unitHelper.getPrecipString(it) },
            R.id.details_precip_probability to forecast.precipProbability?.let { unitHelper.getPercentString(it) }
        )
    }
}
