/*
 * Builds one row of the hourly forecast. inflateLayout, run from the base constructor, shows the
 * hour formatted by DateTimeHelper, the weather icon, and a TemperatureViewHourly fed with
 * averaged real and apparent temperatures. The temperature widget also receives the unit helper,
 * view mode and hide-equal flag, so it decides itself which value to draw. Tapping the icon opens
 * a DetailsViewHourly popup built from the same object and settings.
 */
package com.zenlanix.weatherstation.adapters

import android.view.View
import android.widget.ImageView
import android.widget.TextView

import com.zenlanix.weatherstation.MainActivity
import com.zenlanix.weatherstation.R
import com.zenlanix.weatherstation.details.DetailsViewHourly
import com.zenlanix.weatherstation.entity.WeatherObject
import com.zenlanix.weatherstation.helpers.DateTimeHelper
import com.zenlanix.weatherstation.helpers.Helper
import com.zenlanix.weatherstation.helpers.PopupHelper
import com.zenlanix.weatherstation.icons.WeatherDrawable
import com.zenlanix.weatherstation.temperature.TemperatureViewHourly

class HourlyForecastElement(mainActivity: MainActivity, weatherObject: WeatherObject) :
    ForecastElement(mainActivity, weatherObject) {
    private var timeView: TextView? = null
    private var weatherIcon: ImageView? = null
    private var temperatureView: TemperatureViewHourly? = null

    fun getTimeView(): TextView? {
        return timeView
    }

    fun setTimeView(timeView: TextView?) {
        this.timeView = timeView
    }

    fun getWeatherIcon(): ImageView? {
        return weatherIcon
    }

    fun setWeatherIcon(weatherIcon: ImageView?) {
        this.weatherIcon = weatherIcon
    }

    fun getTemperatureView(): TemperatureViewHourly? {
        return temperatureView
    }

    fun setTemperatureView(temperatureView: TemperatureViewHourly?) {
        this.temperatureView = temperatureView
    }

    override fun inflateLayout() {
        inflate(context, R.layout.weather_hourly_list, this)

        val time = weatherObject.calendar.time
        // The hour format is built from the activity and the locale copied from MainActivity, so
        // the row labels follow that locale.
        val timeFormat = DateTimeHelper.getTimeFormatHours(mainActivity, locale)

        timeView = findViewById(R.id.time_hourly)
        if (timeView != null) {
            timeView!!.text = timeFormat.format(time)
        }

        val icon = WeatherDrawable.getDrawable(mainActivity, weatherObject)
        weatherIcon = findViewById(R.id.weather_icon_hourly)

        if (weatherIcon != null) {
            weatherIcon!!.setOnClickListener { view -> onButtonShowPopupWindowClick(view) }
        }

        if (weatherIcon != null) {
            weatherIcon!!.setImageDrawable(icon)
        }

        // An hourly entry carries a min and a max like a daily one; the row shows their average
        // from Helper.getAverage rather than either bound.
        val temperature = Helper.getAverage(
            weatherObject.minTemp,
            weatherObject.maxTemp
        )
        // The apparent average may be null. It is passed to the widget only when present;
        // otherwise setApparentTemperature is not called.
        val apparentTemperature = Helper.getAverage(
            weatherObject.minApparentTemp,
            weatherObject.maxApparentTemp
        )

        temperatureView = findViewById(R.id.weather_result_hourly)

        if (temperatureView != null) {
            temperatureView!!.setUnitHelper(unitHelper)
        }
        if (temperatureView != null) {
            temperatureView!!.setViewMode(temperatureViewMode)
        }
        if (temperatureView != null) {
            temperatureView!!.setRealTemperature(temperature.toFloat())
        }
        if (apparentTemperature != null) {
            if (temperatureView != null) {
                temperatureView!!.setApparentTemperature(apparentTemperature.toFloat())
            }
        }

        if (temperatureView != null) {
            // The hide-equal flag from MainActivity is applied last, after both temperatures have
            // been set.
            temperatureView!!.setHideEqual(hideEqualTemp)
        }
    }

    /**
     * Opens a details popup anchored at the tapped icon, configured with the same object and
     * display settings as the row.
     */
    private fun onButtonShowPopupWindowClick(view: View) {
        // inflate the layout of the popup window
        val hourlyView = DetailsViewHourly(view.context)
        hourlyView.setData(
            weatherObject,
            unitHelper,
            locale,
            windDirectionPreference,
            temperatureViewMode,
            hideEqualTemp
        )

        PopupHelper.showPopup(view, hourlyView, null)
    }

}
