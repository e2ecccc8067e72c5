/*
 * Stand-in for MPAndroidChart's Description (the chart library is not served here): the text a chart shows in a
 * corner; the app sets none.
 */
package com.github.mikephil.charting.components

class Description : ComponentBase() {
    /**
     * Empty by default, while MPAndroidChart shows "Description Label".
     */
    var text = ""
}
