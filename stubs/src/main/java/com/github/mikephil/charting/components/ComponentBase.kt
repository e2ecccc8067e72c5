/*
 * Stand-in for MPAndroidChart's ComponentBase (the chart library is not served here): the text size and colour
 * that an axis or the legend is given, kept for CombinedChart to draw with.
 */
package com.github.mikephil.charting.components

import android.graphics.Color

/**
 * textSize reads back in dp and is never clamped, while MPAndroidChart's getter returns pixels and
 * its setter keeps the size within 6–24 dp.
 */
abstract class ComponentBase {
    /** In dp, as the library takes it. */
    var textSize = 10f
    var textColor = Color.BLACK
}
