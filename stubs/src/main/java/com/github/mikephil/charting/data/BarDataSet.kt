/*
 * Stand-in for MPAndroidChart's BarDataSet (the chart library is not served here): a series drawn as bars.
 */
package com.github.mikephil.charting.data

class BarDataSet(values: List<BarEntry>, label: String) : DataSet<BarEntry>(values, label)
