/*
 * Stand-in for MPAndroidChart's DataSet (the chart library is not served here): the entries of one series, its
 * label, colours and the axis it is drawn against.
 */
package com.github.mikephil.charting.data

import android.graphics.Color
import com.github.mikephil.charting.components.YAxis

abstract class DataSet<T : Entry>(val values: List<T>, val label: String) {
    private var colorList: List<Int> = listOf(Color.BLUE)
    /**
     * Never read here, so no value text is drawn, while MPAndroidChart writes each entry's value
     * while this is on.
     */
    var isDrawValuesEnabled = true
        private set
    var axisDependency = YAxis.AxisDependency.LEFT

    fun setColors(vararg colors: Int) {
        colorList = colors.toList()
    }

    /** Entry i takes colour i, the list repeating when it is shorter. */
    fun setColors(colors: List<Int>) {
        colorList = colors.toList()
    }

    fun getColor(index: Int) = colorList[index % colorList.size]

    fun setDrawValues(enabled: Boolean) {
        isDrawValuesEnabled = enabled
    }
}
