/*
 * Stand-in for MPAndroidChart's Entry (the chart library is not served here): one point of a data set.
 */
package com.github.mikephil.charting.data

open class Entry(var x: Float, var y: Float) {
    override fun toString() = "Entry(x=$x, y=$y)"
}
