/*
 * Stand-in for MPAndroidChart's CombinedData (the chart library is not served here): one bar data and one line
 * data drawn together; each setData replaces the data of its kind.
 */
package com.github.mikephil.charting.data

class CombinedData {
    var barData: BarData? = null
        private set
    var lineData: LineData? = null
        private set

    fun setData(data: BarData) {
        barData = data
    }

    fun setData(data: LineData) {
        lineData = data
    }
}
