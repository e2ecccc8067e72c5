/*
 * Carries out TemperatureAdapter's display hooks on two TextViews, sending text, size, colour and
 * visibility calls to the primary or secondary view. The secondary view's margins are captured at
 * construction and later either scaled by fontScale or replaced by a fixed gap when the degree
 * symbol is hidden.
 */
package com.zenlanix.weatherstation.temperature

import android.content.Context
import android.util.TypedValue
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import com.intuit.sdp.R
import kotlin.math.roundToInt

class ViewTemperatureAdapter(
    context: Context, primaryTempView: TextView,
    secondaryTempView: TextView, showDecimals: () -> Boolean
) :
    TemperatureAdapter(context, showDecimals) {

    val primaryTempView: TextView
    val secondaryTempView: TextView
    /**
     * These are read once in init from LinearLayout.LayoutParams, so a secondary view with any
     * other layout params makes construction throw ClassCastException.
     */
    val originalLeftMargin: Int;
    val originalTopMargin: Int;
    public override var showDegreeSymbol: Boolean = true
        get() {
            return field
        }
        set(value) {
            field = value
            // Only hiding the symbol changes the layout; setting it to true keeps whatever margins
            // are already in place.
            if (!value) {
                // Without the degree symbol, use a fixed small start margin for the secondary temperature
                val lp = secondaryTempView.layoutParams as? ViewGroup.MarginLayoutParams
                if (lp != null) {
                    lp.leftMargin =
                        context.resources.getDimensionPixelSize(R.dimen._3sdp)
                    // Start is set as well because, once set, a start margin takes precedence over
                    // leftMargin.
                    lp.marginStart = lp.leftMargin
                }
                secondaryTempView.layoutParams = lp
            }
        }

    init {
        this.primaryTempView = primaryTempView
        this.secondaryTempView = secondaryTempView
        originalLeftMargin = (secondaryTempView.layoutParams as LinearLayout.LayoutParams).leftMargin
        originalTopMargin = (secondaryTempView.layoutParams as LinearLayout.LayoutParams).topMargin
    }

    override fun setPrimaryTempViewValue(temp: Float) {
        primaryTempView.text = getTempString(temp)
    }

    override fun setSecondaryTempViewValue(temp: Float) {
        secondaryTempView.text = getTempString(temp)
    }

    override fun hideSecondaryTemperature() {
        secondaryTempView.visibility = View.GONE
    }

    override fun showSecondaryTemperature() {
        secondaryTempView.visibility = View.VISIBLE
    }

    override fun setPrimaryTempViewTextSize(size: Float) {
        // Sizes arrive in pixels from getDimension, so COMPLEX_UNIT_PX applies them without
        // scaling for density a second time.
        primaryTempView.setTextSize(TypedValue.COMPLEX_UNIT_PX, size)
    }

    override fun setSecondaryTempViewTextSize(size: Float) {
        secondaryTempView.setTextSize(TypedValue.COMPLEX_UNIT_PX, size)
    }

    override var fontScale: Int
        get() {
            return super.fontScale
        }
        set(value: Int) {
            // The value is a percentage applied to the originals, so a 10 px margin at 150 becomes
            // 15 and one at 115 becomes 12 (11.5 rounded). Because leftMargin is recomputed here,
            // this also replaces the fixed gap used when the symbol is hidden.
            super.fontScale = value
            (secondaryTempView.layoutParams as LinearLayout.LayoutParams).topMargin =
                (originalTopMargin * value / 100f).roundToInt()
            (secondaryTempView.layoutParams as LinearLayout.LayoutParams).leftMargin =
                (originalLeftMargin * value / 100f).roundToInt()
        }

    override fun setPrimaryTempViewTextColor(color: Int) {
        primaryTempView.setTextColor(color)
    }

    override fun setSecondaryTempViewTextColor(color: Int) {
        secondaryTempView.setTextColor(color)
    }
}
