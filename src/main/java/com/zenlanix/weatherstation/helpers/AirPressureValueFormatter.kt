package com.zenlanix.weatherstation.helpers

import com.github.mikephil.charting.formatter.ValueFormatter

/**
 * Used to format the air pressure axis.
 */
class AirPressureValueFormatter(val unitHelper: UnitHelper) : ValueFormatter() {
    /**
     * Labels come from unitHelper, so the pressure axis shows values in its pressure unit.
     */
    override fun getFormattedValue(value: Float): String {
        return unitHelper.getPressureStringForGraph(value)
    }

}
