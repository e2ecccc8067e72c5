/*
 * Stand-in for MPAndroidChart's LineData (the chart library is not served here): the line series of a chart.
 */
package com.github.mikephil.charting.data

class LineData(vararg dataSets: LineDataSet) : ChartData<LineDataSet>(*dataSets)
