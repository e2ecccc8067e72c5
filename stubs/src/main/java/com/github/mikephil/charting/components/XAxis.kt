/*
 * Stand-in for MPAndroidChart's XAxis (the chart library is not served here): the horizontal axis settings,
 * kept for CombinedChart to draw.
 */
package com.github.mikephil.charting.components

class XAxis : AxisBase() {
    enum class XAxisPosition { TOP, BOTTOM }

    var position = XAxisPosition.TOP
    /**
     * Never read here, so no first or last label is moved inside the chart as MPAndroidChart does.
     */
    var isAvoidFirstLastClippingEnabled = false
        private set

    fun setAvoidFirstLastClipping(enabled: Boolean) {
        isAvoidFirstLastClippingEnabled = enabled
    }
}
