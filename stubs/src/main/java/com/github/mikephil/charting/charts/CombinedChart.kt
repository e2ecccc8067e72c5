/*
 * Stand-in for MPAndroidChart's CombinedChart (the chart library is not served here): a plain view that keeps the
 * axes, legend and data it is given and draws them plainly: bars and lines scaled to the view between the axis
 * ranges, the x labels below, the y labels at the sides and the data set labels as the legend.
 */
package com.github.mikephil.charting.charts

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Path
import android.util.AttributeSet
import android.view.ViewGroup
import com.github.mikephil.charting.components.AxisBase
import com.github.mikephil.charting.components.Description
import com.github.mikephil.charting.components.Legend
import com.github.mikephil.charting.components.XAxis
import com.github.mikephil.charting.components.YAxis
import com.github.mikephil.charting.data.CombinedData
import com.github.mikephil.charting.data.DataSet
import com.github.mikephil.charting.data.LineDataSet

class CombinedChart @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    ViewGroup(context, attrs) {

    val xAxis = XAxis()
    val axisLeft = YAxis(YAxis.AxisDependency.LEFT)
    val axisRight = YAxis(YAxis.AxisDependency.RIGHT)
    val legend = Legend()
    /**
     * Kept but never drawn here, while MPAndroidChart draws the description text in a corner of
     * the chart as long as it is enabled.
     */
    var description: Description? = Description()
    var isScrollEnabled = true
        private set

    var data: CombinedData? = null
        set(value) {
            field = value
            invalidate()
        }

    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)

    init {
        setWillNotDraw(false)
    }

    fun disableScroll() {
        // Only records the flag, while MPAndroidChart's disableScroll asks the parent view not to
        // intercept touch events.
        isScrollEnabled = false
    }

    override fun onLayout(changed: Boolean, l: Int, t: Int, r: Int, b: Int) {}

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        val data = data ?: return
        val density = resources.displayMetrics.density
        val labelHeight = xAxis.textSize * density * 1.5f
        val legendHeight = legend.textSize * density * 1.5f
        val side = axisLeft.textSize * density * 3f
        val left = side
        val right = width - side
        val top = labelHeight / 2
        val bottom = height - labelHeight - legendHeight
        if (right <= left || bottom <= top) return

        // Only the ranges the app set are used. When axisMaximum is not above axisMinimum, as when
        // both stay 0, the axis spans one unit, from 0 to 1, while MPAndroidChart fits an unset
        // range to the data.
        val xMin = xAxis.axisMinimum
        val xMax = if (xAxis.axisMaximum > xMin) xAxis.axisMaximum else xMin + 1
        fun px(x: Float) = left + (x - xMin) / (xMax - xMin) * (right - left)
        fun py(axis: YAxis, y: Float): Float {
            val max = if (axis.axisMaximum > axis.axisMinimum) axis.axisMaximum else axis.axisMinimum + 1
            return bottom - (y - axis.axisMinimum) / (max - axis.axisMinimum) * (bottom - top)
        }
        fun axisOf(set: DataSet<*>) = if (set.axisDependency == YAxis.AxisDependency.LEFT) axisLeft else axisRight

        // Grid lines and y labels of both axes
        paint.style = Paint.Style.FILL
        for (axis in listOf(axisLeft, axisRight)) {
            val count = axis.labelCount.coerceAtLeast(2)
            for (i in 0 until count) {
                val value = axis.axisMinimum + (axis.axisMaximum - axis.axisMinimum) * i / (count - 1)
                val y = py(axis, value)
                if (axis.isDrawGridLinesEnabled) {
                    paint.color = axis.textColor
                    paint.alpha = 60
                    canvas.drawLine(left, y, right, y, paint)
                    paint.alpha = 255
                }
                drawLabel(canvas, axis, axis.getFormattedLabel(value),
                    if (axis === axisLeft) left / 2 else (right + width) / 2, y, density)
            }
        }

        // Bars from the bottom of the plot up to their values
        val barData = data.barData
        if (barData != null) {
            val halfWidth = barData.barWidth / 2 * (right - left) / (xMax - xMin)
            for (set in barData.dataSets) {
                set.values.forEachIndexed { i, entry ->
                    paint.color = set.getColor(i)
                    canvas.drawRect(px(entry.x) - halfWidth, py(axisOf(set), entry.y), px(entry.x) + halfWidth, bottom, paint)
                }
            }
        }

        // Lines through the values, with a circle on each
        for (set in data.lineData?.dataSets ?: emptyList<LineDataSet>()) {
            val axis = axisOf(set)
            for (i in 1 until set.values.size) {
                val a = set.values[i - 1]
                val b = set.values[i]
                val path = Path()
                path.moveTo(px(a.x), py(axis, a.y))
                // Only STEPPED changes the shape here, so CUBIC_BEZIER is drawn with straight
                // segments, which MPAndroidChart would curve.
                if (set.mode == LineDataSet.Mode.STEPPED) path.lineTo(px(b.x), py(axis, a.y))
                path.lineTo(px(b.x), py(axis, b.y))
                paint.style = Paint.Style.STROKE
                paint.strokeWidth = set.lineWidth * density
                paint.color = set.getColor(i)
                canvas.drawPath(path, paint)
            }
            paint.style = Paint.Style.FILL
            set.values.forEachIndexed { i, entry ->
                paint.color = set.getCircleColor(i)
                canvas.drawCircle(px(entry.x), py(axis, entry.y), set.circleRadius * density, paint)
            }
        }

        // x labels at whole x values
        var x = xMin
        while (x <= xMax) {
            // The x labels always sit below the plot because xAxis.position is never read, while
            // MPAndroidChart puts them at the top by default.
            drawLabel(canvas, xAxis, xAxis.getFormattedLabel(x), px(x), bottom + labelHeight * 0.8f, density)
            x += xAxis.granularity.coerceAtLeast(1f)
        }

        // Legend: a square in each data set's colour, then its label
        val sets = (barData?.dataSets ?: emptyList()) + (data.lineData?.dataSets ?: emptyList())
        paint.textSize = legend.textSize * density
        val box = legend.textSize * density
        val legendWidth = sets.sumOf { (box * 3f + paint.measureText(it.label)).toDouble() }.toFloat()
        var legendX = when (legend.horizontalAlignment) {
            Legend.LegendHorizontalAlignment.LEFT -> left
            Legend.LegendHorizontalAlignment.CENTER -> (width - legendWidth) / 2
            Legend.LegendHorizontalAlignment.RIGHT -> right - legendWidth
        }
        for (set in sets) {
            paint.color = set.getColor(0)
            canvas.drawRect(legendX, height - legendHeight, legendX + box, height - legendHeight + box, paint)
            paint.color = legend.textColor
            canvas.drawText(set.label, legendX + box * 1.5f, height - legendHeight + box, paint)
            legendX += box * 3f + paint.measureText(set.label)
        }
    }

    private fun drawLabel(canvas: Canvas, axis: AxisBase, text: String, x: Float, y: Float, density: Float) {
        paint.style = Paint.Style.FILL
        paint.color = axis.textColor
        paint.textSize = axis.textSize * density
        canvas.drawText(text, x - paint.measureText(text) / 2, y + paint.textSize / 3, paint)
    }
}
