/*
 * Stand-in for MPAndroidChart's LineDataSet (the chart library is not served here): a series drawn as a line
 * through circles.
 */
package com.github.mikephil.charting.data

import android.graphics.Color

class LineDataSet(values: List<Entry>, label: String) : DataSet<Entry>(values, label) {
    enum class Mode { LINEAR, STEPPED, CUBIC_BEZIER }

    /** In dp. */
    var lineWidth = 1f
    private var circleColorList: List<Int> = listOf(Color.BLUE)
    /**
     * Never read here, so circles are drawn solid, without the hole MPAndroidChart draws by
     * default.
     */
    var circleHoleColor = Color.WHITE
    /** In dp. */
    var circleRadius = 4f
    var mode = Mode.LINEAR

    fun setCircleColors(colors: List<Int>) {
        circleColorList = colors.toList()
    }

    fun getCircleColor(index: Int) = circleColorList[index % circleColorList.size]
}
