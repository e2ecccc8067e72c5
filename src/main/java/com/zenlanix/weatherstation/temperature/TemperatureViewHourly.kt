/*
 * Supplies the layout and the decimals rule for the hourly forecast's temperature view; all other
 * behaviour comes from TemperatureView.
 */
package com.zenlanix.weatherstation.temperature

import android.content.Context
import android.util.AttributeSet
import com.zenlanix.weatherstation.R

/**
 * The temperature of an hourly forecast row. Decimals follow the unit helper's
 * setting for forecasts.
 */
class TemperatureViewHourly : TemperatureView {

    constructor(context: Context) : super(context)

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs)

    constructor(context: Context, attrs: AttributeSet, defStyle: Int) : super(context, attrs, defStyle)

    /**
     * Passing this as the root attaches the hourly layout's views to this view.
     */
    override fun inflateLayout() {
        inflate(context, R.layout.temperature_view_hourly, this)
    }

    /**
     * Asked only for a known temperature, which comes after the unit helper has been set.
     */
    override fun getShowDecimals(): Boolean = unitHelper.showTempForecastDecimals
}
