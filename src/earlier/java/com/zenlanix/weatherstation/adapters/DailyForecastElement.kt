/*
 * Builds one row of the daily forecast. The base constructor calls inflateLayout, which inflates
 * the daily row layout and fills in the short weekday name, the weather icon, and the min and max
 * temperatures from the WeatherObject. It then tints each temperature. When the view mode puts
 * apparent temperature first or shows it alone, the apparent min and max replace the real ones
 * where present and are tinted warm or cold against the real values. Tapping the icon opens a
 * DetailsViewDaily popup built from the same object and the settings the base class copied from
 * MainActivity.
 */
package com.zenlanix.weatherstation.adapters

import android.view.View
import android.widget.ImageView
import android.widget.TextView

import com.zenlanix.weatherstation.MainActivity
import com.zenlanix.weatherstation.R
import com.zenlanix.weatherstation.details.DetailsViewDaily
import com.zenlanix.weatherstation.entity.WeatherObject
import com.zenlanix.weatherstation.helpers.ColorHelper
import com.zenlanix.weatherstation.helpers.PopupHelper
import com.zenlanix.weatherstation.helpers.UnitHelper
import com.zenlanix.weatherstation.icons.WeatherDrawable
import com.zenlanix.weatherstation.temperature.TemperatureView

import java.util.Calendar
import java.util.Locale

class DailyForecastElement(mainActivity: MainActivity, weatherObject: WeatherObject) : ForecastElement(mainActivity, weatherObject) {
    private var timeView: TextView? = null
    private var weatherIcon: ImageView? = null
    private var minTemperatureView: TextView? = null
    private var maxTemperatureView: TextView? = null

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

    fun getMinTemperatureView(): TextView? {
        return minTemperatureView
    }

    fun setMinTemperatureView(minTemperatureView: TextView?) {
        this.minTemperatureView = minTemperatureView
    }

    fun getMaxTemperatureView(): TextView? {
        return maxTemperatureView
    }

    fun setMaxTemperatureView(maxTemperatureView: TextView?) {
        this.maxTemperatureView = maxTemperatureView
    }

    /**
     * Called from the ForecastElement constructor. Each findViewById result is null-checked, so if
     * the layout lacks an id, that part of the row is skipped.
     */
    override fun inflateLayout() {
        inflate(context, R.layout.weather_daily_list, this)

        timeView = findViewById(R.id.time)
        if (timeView != null) {
            // Shows the weekday in the device's default locale, for example "Mon" for a Monday in
            // English.
            timeView!!.text = weatherObject.calendar.getDisplayName(Calendar.DAY_OF_WEEK, Calendar.SHORT, Locale.getDefault())
        }

        val icon = WeatherDrawable.getDrawable(mainActivity, weatherObject)
        weatherIcon = findViewById(R.id.weather_icon)

        if (weatherIcon != null) {
            weatherIcon!!.setOnClickListener { view -> onButtonShowPopupWindowClick(view) }
        }

        if (weatherIcon != null) {
            weatherIcon!!.setImageDrawable(icon)
        }

        // Apparent values are preferred only in the two modes where apparent temperature is
        // primary or shown alone; every other mode keeps the real temperature.
        val useApparentTempValues = (temperatureViewMode == TemperatureView.ViewMode.ApparentTemperatureOnly ||
                temperatureViewMode == TemperatureView.ViewMode.ApparentTemperaturePrimary)

        val minTemp = weatherObject.minTemp
        val maxTemp = weatherObject.maxTemp
        val minApparentTemp = weatherObject.minApparentTemp
        val maxApparentTemp = weatherObject.maxApparentTemp

        // Falls back to the real value when the apparent one is missing. For example, in
        // ApparentTemperaturePrimary with minApparentTemp null, the row shows minTemp.
        val minTemperature = if (useApparentTempValues && minApparentTemp != null) minApparentTemp else minTemp
        val maxTemperature = if (useApparentTempValues && maxApparentTemp != null) maxApparentTemp else maxTemp

        val tempMinText = unitHelper.getTempString(minTemperature, true, false)
        val tempMaxText = unitHelper.getTempString(maxTemperature, true, false)

        minTemperatureView = findViewById(R.id.temperature_min)
        maxTemperatureView = findViewById(R.id.temperature_max)

        if (minTemperatureView != null) {
            minTemperatureView!!.text = tempMinText
        }
        // The color is computed from both the real and the apparent value, so the tint shows which
        // way the displayed apparent value differs from the real one.
        val tempMinColor = getTempValueColor(useApparentTempValues, minTemp, minApparentTemp, unitHelper)
        if (minTemperatureView != null) {
            minTemperatureView!!.setTextColor(tempMinColor)
        }
        if (maxTemperatureView != null) {
            maxTemperatureView!!.text = tempMaxText
        }
        val tempMaxColor = getTempValueColor(useApparentTempValues, maxTemp, maxApparentTemp, unitHelper)
        if (maxTemperatureView != null) {
            maxTemperatureView!!.setTextColor(tempMaxColor)
        }
    }

    /**
     * Returns the normal text color unless apparent values are in use and present. In that case an
     * apparent value below the real one gets the cold color and one above it gets the warm color.
     * The test compares the strings from getTempString, so two doubles that print the same count
     * as equal and keep the normal color.
     */
    private fun getTempValueColor(useApparentTemp: Boolean, tempValue: Double, apparentTempValue: Double?, unitHelper: UnitHelper): Int {
        return if (useApparentTemp && apparentTempValue != null) {
            val textTemperature = unitHelper.getTempString(tempValue, false, false)
            val textTemperatureApparent = unitHelper.getTempString(apparentTempValue, false, false)

            if (textTemperature == textTemperatureApparent) {
                ColorHelper.getColorIdFromAttr(R.attr.colorText, mainActivity)
            } else {
                if (apparentTempValue < tempValue) {
                    ColorHelper.getColorIdFromAttr(R.attr.colorTextCold, mainActivity)
                } else {
                    ColorHelper.getColorIdFromAttr(R.attr.colorTextWarm, mainActivity)
                }
            }
        } else {
            ColorHelper.getColorIdFromAttr(R.attr.colorText, mainActivity)
        }
    }

    /**
     * Opens a details popup anchored at the tapped icon. It passes the same locale, unit helper,
     * wind-direction, view-mode and hide-equal settings that the row itself uses.
     */
    private fun onButtonShowPopupWindowClick(view: View) {
        // inflate the layout of the popup window
        val dailyView = DetailsViewDaily(view.context)
        dailyView.setData(weatherObject, unitHelper, locale, windDirectionPreference, temperatureViewMode, hideEqualTemp)
        PopupHelper.showPopup(view, dailyView, null)
    }

}
