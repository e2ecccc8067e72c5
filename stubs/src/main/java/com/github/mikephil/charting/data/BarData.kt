/*
 * Stand-in for MPAndroidChart's BarData (the chart library is not served here): the bar series of a chart and
 * the bar width, in x units.
 */
package com.github.mikephil.charting.data

class BarData(vararg dataSets: BarDataSet) : ChartData<BarDataSet>(*dataSets) {
    var barWidth = 0.85f
}
