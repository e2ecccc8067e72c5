/*
 * Serves as the base for forecast rows: a LinearLayout whose constructor copies the screen
 * orientation, hide-equal flag, locale, unit helper and wind-direction setting from MainActivity,
 * and the view mode from the WeatherObject. It then calls inflateLayout. Because these fields are
 * assigned before that call, subclasses can read them while building their views.
 */
package com.zenlanix.weatherstation.adapters

import android.widget.LinearLayout

import com.zenlanix.weatherstation.MainActivity
import com.zenlanix.weatherstation.entity.WeatherObject
import com.zenlanix.weatherstation.helpers.UnitHelper
import com.zenlanix.weatherstation.temperature.TemperatureView

import java.util.Locale

abstract class ForecastElement(val mainActivity: MainActivity,
                               val weatherObject: WeatherObject) : LinearLayout(mainActivity) {

    protected var screenOrientation: Int = 0
    protected var hideEqualTemp: Boolean = false
    protected var locale: Locale
    protected var unitHelper: UnitHelper
    protected var windDirectionPreference: Int = 0
    protected var temperatureViewMode: TemperatureView.ViewMode

    init {

        screenOrientation = mainActivity.resources.configuration.orientation
        hideEqualTemp = mainActivity.hideEqualTemp
        locale = mainActivity.locale
        unitHelper = mainActivity.unitHelper
        windDirectionPreference = mainActivity.windDirectionPreference
        temperatureViewMode = weatherObject.temperatureViewMode
        inflateLayout()
    }


    /**
     * Each row type implements this to inflate its own layout and bind weatherObject to it; it is
     * invoked from init.
     */
    protected abstract fun inflateLayout()
}
