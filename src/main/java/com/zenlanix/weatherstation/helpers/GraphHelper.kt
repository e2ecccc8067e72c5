package com.zenlanix.weatherstation.helpers

import android.content.Context
import android.location.Location

import com.github.mikephil.charting.charts.CombinedChart
import com.github.mikephil.charting.components.Legend
import com.github.mikephil.charting.components.XAxis
import com.github.mikephil.charting.components.YAxis
import com.github.mikephil.charting.data.BarData
import com.github.mikephil.charting.data.BarDataSet
import com.github.mikephil.charting.data.BarEntry
import com.github.mikephil.charting.data.CombinedData
import com.github.mikephil.charting.data.Entry
import com.github.mikephil.charting.data.LineData
import com.github.mikephil.charting.data.LineDataSet
import com.github.mikephil.charting.formatter.IndexAxisValueFormatter
import com.zenlanix.weatherstation.R
import com.zenlanix.weatherstation.database.HistoricalDataDbHelper

import java.util.ArrayList
import java.util.Date
import java.util.Locale
import kotlin.math.ceil
import kotlin.math.max

/**
 * Builds a combined chart with pressure bars on the right axis and temperature lines on the left
 * axis, from data held by HistoricalDataManager.
 */
class GraphHelper(private val graph: CombinedChart,
                  private val context: Context,
                  private val unitHelper: UnitHelper,
                  private val locale: Locale,
                  dbHelper: HistoricalDataDbHelper,
                  location: Location,
                  historyDistance: Double) {
    private val historicalDataManager: HistoricalDataManager = HistoricalDataManager(dbHelper, unitHelper, location.latitude,
            location.longitude, historyDistance)

    fun getMissingDataPoints(): Pair<Date?, Date?> {
        // Both dates are null when there are no missing data points.
        return Pair(historicalDataManager.missingDataPoints.minOrNull(), historicalDataManager.missingDataPoints.maxOrNull())
    }

    /**
     * Injects weather data into the graph.
     */
    fun injectValue(dateTime: Date,
                    pressure: Double,
                    temperature: Double,
                    lat: Double,
                    lon: Double) {
        historicalDataManager.injectValue(dateTime, pressure, temperature, lat, lon)
    }


    /**
     * Injects the most recent update into the graph.
     */
    fun injectLast(dateTime: Date,
                   pressure: Double,
                   temperature: Double,
                   lat: Double,
                   lon: Double) {
        historicalDataManager.injectLast(dateTime, pressure, temperature, lat, lon)
    }

    fun updateGraph() {
        val resources = context.resources
        val density = resources.displayMetrics.density

        val timeStamps = historicalDataManager.timeStamps
        // Each getter builds a new list, so it is read once per update and reused for the range,
        // the axes and the data sets.
        val historicalPressureValues = historicalPressureValues
        val historicalTempValues = historicalTempValues

        // Get the minimum/maximum range for the right axis
        val range = getRange(historicalPressureValues)

        //Reset on every update
        graph.removeAllViews()

        //Styling
        val defaultTextSize = resources.getDimension(R.dimen._9sdp) / density
        val TempString = ColorHelper.getColorFromAttr(R.attr.colorGraphDataSet1AxisLabels, context)
        val PressureString = ColorHelper.getColorFromAttr(R.attr.colorGraphDataSet2AxisLabels, context)
        val bottomString = ColorHelper.getColorFromAttr(R.attr.colorGraphXAxisLabels, context)
        val legendString = ColorHelper.getColorFromAttr(R.attr.colorGraphLegendLabels, context)

        //Lower axis
        val xAxis = graph.xAxis
        xAxis.position = XAxis.XAxisPosition.BOTTOM
        xAxis.axisMinimum = 0f
        // One empty slot on each side keeps the first and last bars from being cut off at the
        // edges.
        xAxis.axisMaximum = (historicalDataManager.numberOfData + 1).toFloat()
        xAxis.granularity = 1f
        xAxis.textSize = defaultTextSize
        xAxis.textColor = bottomString
        xAxis.setAvoidFirstLastClipping(true)
        val formatter = getHorizontalLabels(timeStamps)
        xAxis.valueFormatter = IndexAxisValueFormatter(formatter)

        // Plot the data
        val historicalPressureData = getHistoricalPressureData(historicalPressureValues)

        //Right axis
        val axisRight = graph.axisRight
        axisRight.setDrawGridLines(true)
        //Change offsets, so temperature lines and barchart are equal
        val pressureMin = (unitHelper.normalPressure - range).toFloat()
        val pressureMax = (unitHelper.normalPressure + range).toFloat()
        // Pad by 5% of the span, with a floor of 0.1 for small-number units and 3.0 otherwise.
        // Example: with a normal pressure of 1013.25 and range 7, the span is 14 and 5% is 0.7, so
        // the padding is 3 and the axis runs 1003.25..1023.25.
        val padding = max((pressureMax - pressureMin) * 0.05f, if (pressureMax <= 100 && pressureMin <= 100) 0.1f else 3.0f)
        axisRight.axisMinimum = pressureMin - padding
        axisRight.axisMaximum = pressureMax + padding

        //Styling
        axisRight.textSize = defaultTextSize
        axisRight.textColor = PressureString
        // Forcing 5 labels matches the 4-interval grid that the temperature axis is widened to
        // fit.
        axisRight.setLabelCount(5, true)

        //Prepare unit
        axisRight.valueFormatter = AirPressureValueFormatter(unitHelper)

        // Plot the data
        val historicalTempData = getHistoricalTempData(historicalTempValues)

        //Left axis
        val axisLeft = graph.axisLeft
        // Grid lines come from the right axis only. The left axis labels line up with them because
        // both use 4 intervals.
        axisLeft.setDrawGridLines(false)

        //Change offsets, so temperature lines and barchart are equal
        var axisMin = Math.round(getMin(historicalTempValues)) - 1f
        var axisMax = Math.round(getMax(historicalTempValues)) + 1f
        //Grid fix: widen the range alternately downwards and upwards until it splits into 4 steps
        var fixLowerAxis = true
        // Both axes draw 5 forced labels, which is 4 intervals. Temperature labels land on whole
        // numbers only when the span divides by 4. Example: temps 18..25 give 17..26 (span 9),
        // then 16..26, 16..27, 15..27 (span 12). The span grows by 1 per pass, so this ends within
        // 3 passes.
        while ((axisMax - axisMin) % 4 != 0f) {
            if (fixLowerAxis) {
                axisMin--
            } else {
                axisMax++
            }
            fixLowerAxis = !fixLowerAxis
        }
        axisLeft.axisMinimum = axisMin
        axisLeft.axisMaximum = axisMax

        //Styling
        axisLeft.textSize = defaultTextSize
        axisLeft.textColor = TempString
        axisLeft.setLabelCount(5, true)

        //Compile items
        val combinedData = CombinedData()
        // CombinedData keeps one BarData and one LineData, so both calls are needed and neither
        // replaces the other.
        combinedData.setData(historicalPressureData)
        combinedData.setData(historicalTempData)

        val legend = graph.legend
        legend.horizontalAlignment = Legend.LegendHorizontalAlignment.CENTER
        legend.verticalAlignment = Legend.LegendVerticalAlignment.BOTTOM
        //Styling
        legend.textSize = defaultTextSize
        legend.textColor = legendString


        //Draw it
        graph.data = combinedData
        //Disable this
        graph.isClickable = false
        graph.disableScroll()
        // Remove the descriptive text
        graph.description = null
        graph.invalidate()
    }

    private fun getHorizontalLabels(timeStamps: Array<Date>): Array<String> {
        val dateFormat = DateTimeHelper.getTimeFormatHours(context, locale)
        // Slots 0 and size + 1 stay blank, so timestamp labels sit at indices 1..size, inside the
        // x axis that runs from 0 to numberOfData + 1.
        val formatter = Array(timeStamps.size + 2) { "" }
        for (x in timeStamps.indices) {
            formatter[x + 1] = dateFormat.format(timeStamps[x])
        }
        return formatter
    }

    private fun getHistoricalTempData(historicalTempValues: List<Entry>): LineData {
        val resources = context.resources
        // Plot the data
        val historicalTempData = LineDataSet(historicalTempValues, unitHelper.tempUnit)
        val baseColor = ColorHelper.getColorFromAttr(R.attr.colorGraphDataSet1Values, context)
        historicalTempData.setColors(baseColor)
        //Style graph
        val lineThickness = resources.getDimensionPixelSize(R.dimen._2sdp).toFloat() //setLineWidth() wants dp.
        val density = resources.displayMetrics.density
        historicalTempData.lineWidth = lineThickness / density
        historicalTempData.circleColor = baseColor
        historicalTempData.circleHoleColor = baseColor
        // Pixel size divided by density gives dp, the same as for lineWidth.
        historicalTempData.circleRadius = resources.getDimensionPixelSize(R.dimen._3sdp) / density
        historicalTempData.mode = LineDataSet.Mode.CUBIC_BEZIER

        historicalTempData.setDrawValues(false)
        historicalTempData.axisDependency = YAxis.AxisDependency.LEFT
        return LineData(historicalTempData)
    }

    private fun getHistoricalPressureData(historicalPressureValues: List<BarEntry>): BarData {
        // Plot the data
        val historicalPressureData = BarDataSet(historicalPressureValues, unitHelper.pressureUnit)
        val color = ColorHelper.getColorFromAttr(R.attr.colorGraphDataSet2Values, context)
        historicalPressureData.setColors(color)
        historicalPressureData.setDrawValues(false)
        historicalPressureData.axisDependency = YAxis.AxisDependency.RIGHT
        val barData = BarData(historicalPressureData)
        //Styling
        barData.setBarWidth(0.60f)
        return barData
    }

    private fun is12Hour(): Boolean {
        return !android.text.format.DateFormat.is24HourFormat(context)
    }

    private val historicalTempValues: List<Entry>
        get() {
            val ft: MutableList<Entry> = ArrayList()
            val historicalTemperatures = historicalDataManager.historicalTemperatures
            for (key in historicalTemperatures.keys) {
                val x = key
                // The key comes from the map's own key set, so the lookup finds an entry.
                val y = historicalTemperatures[key]!!
                ft.add(Entry(x, y.toFloat()))
            }
            return ft
        }
    private val historicalPressureValues: List<BarEntry>
        get() {
            val fc: MutableList<BarEntry> = ArrayList()
            val historicalPressures = historicalDataManager.historicalPressures
            for (key in historicalPressures.keys) {
                val x = key
                val y = historicalPressures[key]!!
                fc.add(BarEntry(x, y.toFloat()))
            }
            return fc
        }

    private fun getMin(historicalTempValues: List<Entry>): Float {
        // With no temperatures the axis becomes -1..1, which the grid loop then widens to -2..2.
        if (historicalTempValues.isEmpty()) {
            return 0f
        }
        var min = Float.MAX_VALUE
        for (entry in historicalTempValues) {
            if (entry.y < min) {
                min = entry.y
            }
        }
        return min
    }

    private fun getMax(historicalTempValues: List<Entry>): Float {
        if (historicalTempValues.isEmpty()) {
            return 0f
        }
        var max = -Float.MAX_VALUE
        for (entry in historicalTempValues) {
            if (entry.y > max) {
                max = entry.y
            }
        }
        return max
    }

    private fun getRange(historicalPressureValues: List<BarEntry>): Double {
        var result = 0.0
        var tmpRange: Double
        for (bentry in historicalPressureValues) {
            // Zero pressures are skipped, so they never widen the range to the full normal
            // pressure.
            if (bentry.y > 0) { //Ignore zero values
                tmpRange = Math.abs(unitHelper.normalPressure - bentry.y)
                if (tmpRange > result) {
                    result = tmpRange
                }
            }
        }
        if (unitHelper.normalPressure < 100) {
            // Rounds up to the next 0.2. Example: 0.53 becomes ceil(2.65) / 5 = 0.6. The other
            // branch rounds to whole units, so 7.2 becomes 8.
            result = ceil(result * 5) / 5 //Deal with small numbers better
        } else {
            result = ceil(result)
        }
        return result
    }
}
