/*
 * Fills the current-weather popup from a WeatherInfo. Unlike the forecast popups, the temperature
 * mode and decimal setting come from the activity's current-weather settings rather than from a
 * WeatherObject. The pressure row also gets a tendency arrow, and precipitation shows intensity,
 * total and probability together, each hidden on its own when missing.
 */
package com.zenlanix.weatherstation.details

import android.content.Context
import android.view.View
import android.widget.ImageView
import android.widget.TextView

import com.zenlanix.weatherstation.MainActivity
import com.zenlanix.weatherstation.R
import com.zenlanix.weatherstation.helpers.PressureTendencyHelper
import com.zenlanix.weatherstation.json.WeatherInfo

import java.util.Date

/**
 * The details of the current weather: the popup of the main screen's current weather.
 */
class DetailsViewMain(context: Context) : DetailsView(context, R.layout.details_main) {

    fun setData(weatherInfo: WeatherInfo, mainActivity: MainActivity) {
        val unitHelper = mainActivity.unitHelper
        // Date reads the time as epoch milliseconds. A null time hides the time line.
        setLine(R.id.details_time, weatherInfo.time?.let {
            mainActivity.dateTimeHelper.getTimeStringWithMinutesEvtlWithDate(Date(it))
        })
        setDescription(weatherInfo.description)

        // Uses showTempDecimals, the current-weather setting, not the forecast one.
        setRow(R.id.details_temperature_layout, R.id.details_temperature, getTemperatureText(
            unitHelper, mainActivity.temperatureViewMode, mainActivity.hideEqualTemp, unitHelper.showTempDecimals,
            weatherInfo.temp, weatherInfo.apparentTemp
        ))
        findViewById<TextView>(R.id.details_temp_unit).text = unitHelper.tempUnit

        setValues(
            mainActivity, weatherInfo.pressure, weatherInfo.windSpeed, weatherInfo.windDeg, weatherInfo.humidity,
            weatherInfo.cloudCover, weatherInfo.dewPoint, weatherInfo.uvIndex, weatherInfo.ozone, weatherInfo.visibility
        )
        // The tendency arrow points right when steady and turns up or down with the tendency.
        val tendencyView = findViewById<ImageView>(R.id.details_pressure_tendency_icon)
        val code = weatherInfo.pressureTendencyCode
        // A null code hides only the icon. The pressure row itself depends on the pressure value
        // alone.
        if (code == null) {
            tendencyView.visibility = View.GONE
        } else {
            tendencyView.setImageResource(R.drawable.ic_baseline_arrow_right_24)
            // A single right-pointing image is rotated by the degrees from PressureTendencyHelper,
            // rather than using one drawable per tendency.
            tendencyView.rotation = PressureTendencyHelper.getDegree(code)
            tendencyView.visibility = View.VISIBLE
        }

        setPrecip(
            R.id.details_precip_intensity to weatherInfo.precipIntensity?.let { unitHelper.getPrecipString(it) },
            R.id.details_precip_intensity_total to weatherInfo.precipIntensityTotal?.let { unitHelper.getPrecipTotalString(it) },
            R.id.details_precip_probability to weatherInfo.precipProbability?.let { unitHelper.getPercentString(it) }
        )
    }
}
