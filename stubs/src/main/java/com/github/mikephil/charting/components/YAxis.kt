/*
 * Stand-in for MPAndroidChart's YAxis (the chart library is not served here): one vertical axis, left or right,
 * kept for CombinedChart to draw.
 */
package com.github.mikephil.charting.components

class YAxis(val axisDependency: AxisDependency) : AxisBase() {
    enum class AxisDependency { LEFT, RIGHT }
}
