/*
 * Stand-in for MPAndroidChart's AxisBase (the chart library is not served here): the range, labels and grid that
 * the app sets on an axis, kept for CombinedChart to draw.
 */
package com.github.mikephil.charting.components

import com.github.mikephil.charting.formatter.ValueFormatter

abstract class AxisBase : ComponentBase() {
    var axisMinimum = 0f
    var axisMaximum = 0f
    var granularity = 1f
    var valueFormatter: ValueFormatter? = null
    var isDrawGridLinesEnabled = true
        private set
    var labelCount = 6
        private set
    var isForceLabelsEnabled = false
        private set

    fun setDrawGridLines(enabled: Boolean) {
        isDrawGridLinesEnabled = enabled
    }

    /** With [force], exactly [count] labels are spread evenly from the minimum to the maximum. */
    fun setLabelCount(count: Int, force: Boolean) {
        labelCount = count
        // Both are kept as given and force is never read, so the labels are always spread evenly.
        // MPAndroidChart clamps count to 2–25 and picks rounded steps unless forced.
        isForceLabelsEnabled = force
    }

    /** The label for [value]: the formatter's text, or the value itself. */
    fun getFormattedLabel(value: Float): String = valueFormatter?.getFormattedValue(value) ?: value.toString()
}
