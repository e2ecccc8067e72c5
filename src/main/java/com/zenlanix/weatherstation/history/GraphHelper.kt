package com.zenlanix.weatherstation.history

import android.content.Context
import android.content.SharedPreferences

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
import com.github.mikephil.charting.formatter.ValueFormatter
import com.zenlanix.weatherstation.R
import com.zenlanix.weatherstation.helpers.AirPressureValueFormatter
import com.zenlanix.weatherstation.helpers.ColorHelper
import com.zenlanix.weatherstation.helpers.DateTimeHelper
import com.zenlanix.weatherstation.helpers.Helper
import com.zenlanix.weatherstation.helpers.PreferencesHelper
import com.zenlanix.weatherstation.helpers.UnitHelper
import com.intuit.sdp.R as SdpR

import java.util.ArrayList
import java.util.Date
import java.util.Locale
import kotlin.math.ceil
import kotlin.math.max
import kotlin.math.min

/**
 * Builds a combined chart with the bars type on the right axis and the line type on the left
 * axis, from data held by HistoricalDataManager. Positions 1..historyValuesNumber are the past
 * values, the futureValuesNumber positions after them the forecasts, drawn in the future colours.
 * historyLineType: 0 straight lines, 1 curves, 2 steps.
 */
class GraphHelper(private val graph: CombinedChart,
                  private val context: Context,
                  private val unitHelper: UnitHelper,
                  private val dateTimeHelper: DateTimeHelper,
                  private val historicalDataManager: HistoricalDataManager,
                  private val historyValuesNumber: Int,
                  private val futureValuesNumber: Int,
                  private val relativeTimes: Boolean,
                  private val historyTypeLine: HistoryType,
                  private val historyTypeBars: HistoryType,
                  private val historyLineType: Int) {
    private val locale: Locale = Helper.getLocale(context)

    fun getMissingDataPoints(): Pair<Date?, Date?> {
        // Both dates are null when there are no missing data points.
        return Pair(historicalDataManager.missingDataPoints.minOrNull(), historicalDataManager.missingDataPoints.maxOrNull())
    }

    fun updateGraph() {
        val resources = context.resources
        val density = resources.displayMetrics.density

        val timeStamps = historicalDataManager.timeStamps
        // Each getter builds a new list, so it is read once per update and reused for the range,
        // the axes and the data sets.
        val historicalBarValues = historicalBarValues
        val historicalLineValues = historicalLineValues

        //Reset on every update
        graph.removeAllViews()

        //Styling
        val defaultTextSize = resources.getDimension(SdpR.dimen._9sdp) / density
        val lineColor = ColorHelper.getColorFromAttr(R.attr.colorGraphDataSet1AxisLabels, context)
        val barsColor = ColorHelper.getColorFromAttr(R.attr.colorGraphDataSet2AxisLabels, context)
        val bottomColor = ColorHelper.getColorFromAttr(R.attr.colorGraphXAxisLabels, context)
        val legendColor = ColorHelper.getColorFromAttr(R.attr.colorGraphLegendLabels, context)

        //Lower axis
        val xAxis = graph.xAxis
        xAxis.position = XAxis.XAxisPosition.BOTTOM
        xAxis.axisMinimum = 0f
        // One empty slot on each side keeps the first and last bars from being cut off at the
        // edges.
        xAxis.axisMaximum = (historicalDataManager.numberOfData + 1).toFloat()
        xAxis.granularity = 1f
        xAxis.textSize = defaultTextSize
        xAxis.textColor = bottomColor
        xAxis.setAvoidFirstLastClipping(true)
        xAxis.valueFormatter = IndexAxisValueFormatter(getHorizontalLabels(timeStamps))

        // Plot the data
        val historicalBarData = getHistoricalBarData(historicalBarValues)

        //Right axis
        val axisRight = graph.axisRight
        axisRight.setDrawGridLines(true)
        if (historyTypeBars == HistoryType.PRESSURE) {
            // Get the minimum/maximum range for the right axis
            val range = getRange(historicalBarValues)
            //Change offsets, so temperature lines and barchart are equal
            val pressureMin = (unitHelper.normalPressure - range).toFloat()
            val pressureMax = (unitHelper.normalPressure + range).toFloat()
            // Pad by 5% of the span, with a floor of 0.1 for small-number units and 3.0 otherwise.
            // Example: with a normal pressure of 1013.25 and range 7, the span is 14 and 5% is 0.7, so
            // the padding is 3 and the axis runs 1003.25..1023.25.
            val padding = max((pressureMax - pressureMin) * 0.05f, if (pressureMax <= 100 && pressureMin <= 100) 0.1f else 3.0f)
            axisRight.axisMinimum = pressureMin - padding
            axisRight.axisMaximum = pressureMax + padding
            //Prepare unit
            axisRight.valueFormatter = AirPressureValueFormatter(unitHelper)
        } else {
            // Other bars grow from zero, or from below it when a value is negative.
            val barsMin = min(0f, getMin(historicalBarValues))
            val barsMax = max(getMax(historicalBarValues), barsMin + 1f)
            val padding = (barsMax - barsMin) * 0.05f
            axisRight.axisMinimum = barsMin
            axisRight.axisMaximum = barsMax + padding
            axisRight.valueFormatter = wholeNumberFormatter
        }

        //Styling
        axisRight.textSize = defaultTextSize
        axisRight.textColor = barsColor
        // Forcing 5 labels matches the 4-interval grid that the line axis is widened to fit.
        axisRight.setLabelCount(5, true)

        // Plot the data
        val historicalLineData = getHistoricalLineData(historicalLineValues)

        //Left axis
        val axisLeft = graph.axisLeft
        // Grid lines come from the right axis only. The left axis labels line up with them because
        // both use 4 intervals.
        axisLeft.setDrawGridLines(false)

        //Change offsets, so lines and barchart are equal
        var axisMin = Math.round(getMin(historicalLineValues)) - 1f
        var axisMax = Math.round(getMax(historicalLineValues)) + 1f
        //Grid fix: widen the range alternately downwards and upwards until it splits into 4 steps
        var fixLowerAxis = true
        // Both axes draw 5 forced labels, which is 4 intervals. Line labels land on whole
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
        axisLeft.textColor = lineColor
        axisLeft.setLabelCount(5, true)
        axisLeft.valueFormatter = wholeNumberFormatter

        //Compile items
        val combinedData = CombinedData()
        // CombinedData keeps one BarData and one LineData, so both calls are needed and neither
        // replaces the other.
        combinedData.setData(historicalBarData)
        combinedData.setData(historicalLineData)

        val legend = graph.legend
        legend.horizontalAlignment = Legend.LegendHorizontalAlignment.CENTER
        legend.verticalAlignment = Legend.LegendVerticalAlignment.BOTTOM
        //Styling
        legend.textSize = defaultTextSize
        legend.textColor = legendColor


        //Draw it
        graph.data = combinedData
        //Disable this
        graph.isClickable = false
        graph.disableScroll()
        // Remove the descriptive text
        graph.description = null
        graph.invalidate()
    }

    /**
     * Hours of the day, or with relative times the hours from the current one: "-3h", "0", "+2h".
     */
    private fun getHorizontalLabels(timeStamps: Array<Date>): Array<String> {
        val dateFormat = DateTimeHelper.getTimeFormatHours(context, locale)
        val currentHour = timeStamps[historyValuesNumber - 1].time
        // Slots 0 and size + 1 stay blank, so timestamp labels sit at indices 1..size, inside the
        // x axis that runs from 0 to numberOfData + 1.
        val labels = Array(timeStamps.size + 2) { "" }
        for (x in timeStamps.indices) {
            val hours = Math.round((timeStamps[x].time - currentHour) / 3600000.0).toInt()
            labels[x + 1] = if (!relativeTimes) dateFormat.format(timeStamps[x])
                else if (hours == 0) "0" else String.format(Locale.US, "%+dh", hours)
        }
        return labels
    }

    private fun getHistoricalLineData(historicalLineValues: List<Entry>): LineData {
        val resources = context.resources
        // Plot the data
        val historicalLineData = LineDataSet(historicalLineValues, HistoryType.getShortLabel(context, historyTypeLine))
        val colors = getColors(historicalLineValues, R.attr.colorGraphDataSet1Values, R.attr.colorGraphDataSet1FutureValues)
        historicalLineData.setColors(colors)
        //Style graph
        val lineThickness = resources.getDimensionPixelSize(SdpR.dimen._2sdp).toFloat() //setLineWidth() wants dp.
        val density = resources.displayMetrics.density
        historicalLineData.lineWidth = lineThickness / density
        historicalLineData.setCircleColors(colors)
        historicalLineData.circleHoleColor = ColorHelper.getColorFromAttr(R.attr.colorGraphDataSet1Values, context)
        // Pixel size divided by density gives dp, the same as for lineWidth.
        historicalLineData.circleRadius = resources.getDimensionPixelSize(SdpR.dimen._3sdp) / density
        historicalLineData.mode = when (historyLineType) {
            0 -> LineDataSet.Mode.LINEAR
            2 -> LineDataSet.Mode.STEPPED
            else -> LineDataSet.Mode.CUBIC_BEZIER
        }

        historicalLineData.setDrawValues(false)
        historicalLineData.axisDependency = YAxis.AxisDependency.LEFT
        return LineData(historicalLineData)
    }

    private fun getHistoricalBarData(historicalBarValues: List<BarEntry>): BarData {
        // Plot the data
        val historicalBarData = BarDataSet(historicalBarValues, HistoryType.getShortLabel(context, historyTypeBars))
        historicalBarData.setColors(getColors(historicalBarValues, R.attr.colorGraphDataSet2Values, R.attr.colorGraphDataSet2FutureValues))
        historicalBarData.setDrawValues(false)
        historicalBarData.axisDependency = YAxis.AxisDependency.RIGHT
        val barData = BarData(historicalBarData)
        //Styling
        barData.barWidth = 0.60f
        return barData
    }

    /**
     * One colour per entry: entries after the past positions are forecasts.
     */
    private fun getColors(entries: List<Entry>, valuesAttr: Int, futureValuesAttr: Int): List<Int> {
        val color = ColorHelper.getColorFromAttr(valuesAttr, context)
        val futureColor = ColorHelper.getColorFromAttr(futureValuesAttr, context)
        return entries.map { if (it.x > historyValuesNumber) futureColor else color }
    }

    private val historicalLineValues: List<Entry>
        get() {
            val entries: MutableList<Entry> = ArrayList()
            val historicalValues = historicalDataManager.getHistoricalValues(historyTypeLine)
            for (key in historicalValues.keys) {
                // The key comes from the map's own key set, so the lookup finds an entry.
                val y = historicalValues[key]!!
                entries.add(Entry(key, getValueInUnit(historyTypeLine, y)))
            }
            return entries
        }
    private val historicalBarValues: List<BarEntry>
        get() {
            val entries: MutableList<BarEntry> = ArrayList()
            val historicalValues = historicalDataManager.getHistoricalValues(historyTypeBars)
            for (key in historicalValues.keys) {
                val y = historicalValues[key]!!
                entries.add(BarEntry(key, getValueInUnit(historyTypeBars, y)))
            }
            return entries
        }

    /**
     * A stored value (°C, hPa, m/s, mm, m) in the unit chosen in the settings.
     */
    private fun getValueInUnit(type: HistoryType, value: Float): Float {
        val v = value.toDouble()
        return when (type) {
            HistoryType.TEMPERATURE, HistoryType.APPARENT_TEMPERATURE, HistoryType.TEMPERATURE_IN,
            HistoryType.DEW_POINT -> unitHelper.getTempValue(v)
            HistoryType.PRESSURE -> unitHelper.getPressureValue(v)
            HistoryType.WIND_SPEED -> unitHelper.getWindValue(v)
            HistoryType.PRECIP_1H, HistoryType.PRECIP_24H -> unitHelper.getPrecipValue(v)
            HistoryType.VISIBILITY -> unitHelper.getDistanceValue(v / 1000)!!.toDouble()
            else -> v
        }.toFloat()
    }

    private val wholeNumberFormatter = object : ValueFormatter() {
        override fun getFormattedValue(value: Float): String = String.format(locale, "%.0f", value)
    }

    private fun getMin(historicalValues: List<Entry>): Float {
        // With no values the axis becomes -1..1, which the grid loop then widens to -2..2.
        if (historicalValues.isEmpty()) {
            return 0f
        }
        var min = Float.MAX_VALUE
        for (entry in historicalValues) {
            if (entry.y < min) {
                min = entry.y
            }
        }
        return min
    }

    private fun getMax(historicalValues: List<Entry>): Float {
        if (historicalValues.isEmpty()) {
            return 0f
        }
        var max = -Float.MAX_VALUE
        for (entry in historicalValues) {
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

    companion object {
        val historyTypeLineDefault = HistoryType.TEMPERATURE
        val historyTypeBarsDefault = HistoryType.PRESSURE

        /**
         * The types that the chosen provider and the enabled station source can fill. Every
         * provider gives the basic weather values; the rest depends on the provider and station.
         */
        fun getValidHistoryTypes(prefs: SharedPreferences): Set<HistoryType> {
            val result = mutableSetOf(
                HistoryType.TEMPERATURE, HistoryType.APPARENT_TEMPERATURE, HistoryType.DEW_POINT,
                HistoryType.PRESSURE, HistoryType.HUMIDITY_OUT, HistoryType.WIND_SPEED,
                HistoryType.CLOUDINESS, HistoryType.PRECIP_1H, HistoryType.PRECIP_24H,
                HistoryType.PRECIP_PROBABILITY
            )
            when (PreferencesHelper.getIntAsStringOrSetDefault(prefs, "weather_data_provider_key", 0)) {
                0 -> result += listOf(HistoryType.UV, HistoryType.VISIBILITY)
                2, 15 -> result += listOf(HistoryType.UV, HistoryType.VISIBILITY, HistoryType.OZONE,
                    HistoryType.SOLAR_RADIATION)
                4 -> result += listOf(HistoryType.UV, HistoryType.VISIBILITY, HistoryType.OZONE_CONCENTRATION,
                    HistoryType.CO, HistoryType.NO2, HistoryType.SO2, HistoryType.PM2_5, HistoryType.PM10,
                    HistoryType.US_EPA_INDEX, HistoryType.GB_DEFRA_INDEX)
                11, 13 -> result += HistoryType.VISIBILITY
                19 -> result += listOf(HistoryType.UV, HistoryType.SOLAR_RADIATION)
            }
            // The station sources exclude each other; Netatmo's indoor module adds the inside
            // values, Wunderground and WeatherFlow stations measure sun and UV.
            if (prefs.getBoolean("pref_netatmo_enabled", false)) {
                result += listOf(HistoryType.TEMPERATURE_IN, HistoryType.HUMIDITY_IN, HistoryType.CO2)
            }
            if (prefs.getBoolean("pref_wu_enabled", false) || prefs.getBoolean("pref_wfl_enabled", false)) {
                result += listOf(HistoryType.UV, HistoryType.SOLAR_RADIATION)
            }
            return result
        }
    }
}
