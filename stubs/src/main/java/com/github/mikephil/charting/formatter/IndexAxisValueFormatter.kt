/*
 * Stand-in for MPAndroidChart's IndexAxisValueFormatter (the chart library is not served here): the label of
 * x value i is values[i], and blank outside the array.
 */
package com.github.mikephil.charting.formatter

import kotlin.math.roundToInt

class IndexAxisValueFormatter(val values: Array<String>) : ValueFormatter() {
    override fun getFormattedValue(value: Float): String = values.getOrElse(value.roundToInt()) { "" }
}
