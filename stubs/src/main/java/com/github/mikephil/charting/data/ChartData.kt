/*
 * Stand-in for MPAndroidChart's ChartData (the chart library is not served here): the data sets of one kind.
 */
package com.github.mikephil.charting.data

abstract class ChartData<T : DataSet<*>>(vararg dataSets: T) {
    val dataSets: List<T> = dataSets.toList()
}
