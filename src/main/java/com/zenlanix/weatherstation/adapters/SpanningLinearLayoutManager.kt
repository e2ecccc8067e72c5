package com.zenlanix.weatherstation.adapters

import android.content.Context
import android.util.AttributeSet
import android.view.ViewGroup

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

/**
 * A non-scrolling RecyclerView LayoutManager which provides similar functionality to
 * [android.widget.LinearLayout].
 *
 *
 * The available space is divided equally among the children. If the
 * [.getOrientation] is [.HORIZONTAL], the width of the children will be calculated, otherwise
 * if the [.getOrientation] is [.VERTICAL], the height of the children will be calculated.
 *
 */
class SpanningLinearLayoutManager : LinearLayoutManager {

    /**
     * Recomputed on every read, so it reflects the current width and padding. Before the first
     * layout it can be 0.
     */
    private val horizontalSpace: Int
        get() = width - paddingRight - paddingLeft

    private val verticalSpace: Int
        get() = height - paddingBottom - paddingTop

    /**
     * @param context       Current context, will be used to access resources.
     * @param orientation   Layout orientation. Should be [.HORIZONTAL] or [.VERTICAL].
     * @param reverseLayout When set to true, layouts from end to start.
     */
    constructor(context: Context, orientation: Int, reverseLayout: Boolean) : super(context, orientation, reverseLayout) {}

    /**
     * All three generate overrides size children, so every route RecyclerView uses to create
     * params gets the span applied.
     */
    override fun generateDefaultLayoutParams(): RecyclerView.LayoutParams {
        val params = super.generateDefaultLayoutParams()
        return spanLayoutSize(params)
    }

    override fun generateLayoutParams(c: Context, attrs: AttributeSet): RecyclerView.LayoutParams {
        val layoutParams = super.generateLayoutParams(c, attrs)
        return spanLayoutSize(layoutParams)
    }

    override fun generateLayoutParams(lp: ViewGroup.LayoutParams): RecyclerView.LayoutParams {
        val layoutParams = super.generateLayoutParams(lp)
        return spanLayoutSize(layoutParams)
    }

    /**
     * Each child gets space divided by itemCount, rounded. For example, 1000px over 3 items gives
     * 333 each. Over 6 items it gives 167 each, which totals 1002 and slightly exceeds the space.
     */
    private fun spanLayoutSize(layoutParams: RecyclerView.LayoutParams): RecyclerView.LayoutParams {
        if (orientation == HORIZONTAL) {
            layoutParams.width = Math.round(horizontalSpace.toDouble() / itemCount).toInt()
        } else if (orientation == VERTICAL) {
            layoutParams.height = Math.round(verticalSpace.toDouble() / itemCount).toInt()
        }
        return layoutParams
    }

    /**
     * Scrolling is disabled because all children are sized to fit within the visible space.
     */
    override fun canScrollHorizontally(): Boolean {
        return false
    }

    override fun canScrollVertically(): Boolean {
        return false
    }
}
