/*
 * Stand-in for MPAndroidChart's BarEntry (the chart library is not served here): one bar of a bar data set.
 */
package com.github.mikephil.charting.data

class BarEntry(x: Float, y: Float) : Entry(x, y)
