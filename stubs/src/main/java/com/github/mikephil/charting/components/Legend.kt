/*
 * Stand-in for MPAndroidChart's Legend (the chart library is not served here): where and how the data set labels
 * are shown.
 */
package com.github.mikephil.charting.components

class Legend : ComponentBase() {
    enum class LegendHorizontalAlignment { LEFT, CENTER, RIGHT }
    enum class LegendVerticalAlignment { TOP, CENTER, BOTTOM }

    var horizontalAlignment = LegendHorizontalAlignment.LEFT
    /**
     * Never read here, so the legend always sits at the bottom.
     */
    var verticalAlignment = LegendVerticalAlignment.BOTTOM
}
