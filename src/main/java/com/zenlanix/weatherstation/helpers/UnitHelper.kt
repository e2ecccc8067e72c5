/*
 * Turns stored weather values in the backend's metric units into numbers and strings in the units
 * the user chose. The constructor reads every unit and display setting once through
 * PreferencesHelper, which also writes defaults for missing keys. All converters then switch on
 * these fixed codes, so a changed setting takes effect only in a new instance. Each Value method
 * does the arithmetic, and each String method formats its result through format(), which rounds
 * with roundTo and prints in the app locale. A code other than the listed ones falls back to the
 * unit of code 0.
 */
package com.zenlanix.weatherstation.helpers

import android.content.Context
import androidx.preference.PreferenceManager
import com.zenlanix.weatherstation.R
import java.util.Locale
import kotlin.math.abs
import kotlin.math.roundToInt

/**
 * Converts the backend's values (°C, hPa, m/s, km, mm) into the units chosen in the settings and
 * formats them in the app's locale. The settings are read once: MainActivity builds a new helper
 * when one of them changes.
 */
class UnitHelper(private val context: Context) {
    /**
     * Read once through Helper.getLocale. format() prints with it, so in a German locale 21.4
     * appears as "21,4".
     */
    private val locale: Locale = Helper.getLocale(context)

    // "0" °C, "1" °F
    private val tempUnitType: Int
    // "0" hPa, "1" inHg, "2" mmHg
    private val pressureUnitType: Int
    // "0" km/h, "1" m/s, "2" mph, "3" kn, "4" Bft
    private val windUnitType: Int
    // "0" km, "1" mi
    private val distanceUnitType: Int
    // "0" mm, "1" in
    private val precipUnitType: Int

    /**
     * The pressure correction in hPa, added to every air pressure before it is converted and shown.
     */
    private val pressureCorrection: Int
    /**
     * Serves as the default of getTempString's showDecimals.
     */
    val showTempDecimals: Boolean
    val showTempForecastDecimals: Boolean

    /**
     * How wind directions are shown: 0 arrow, 1 round arrow, 2 reverse arrow, 3 text.
     */
    val windDirectionPreference: Int

    init {
        val preferences = PreferenceManager.getDefaultSharedPreferences(context)
        // Every default is 0, the first option of its list and no pressure correction, except the
        // wind direction, which defaults to 1, the round arrow.
        tempUnitType = PreferencesHelper.getIntAsStringOrSetDefault(preferences, "units_temp_key", 0)
        pressureUnitType = PreferencesHelper.getIntAsStringOrSetDefault(preferences, "units_pressure_key", 0)
        windUnitType = PreferencesHelper.getIntAsStringOrSetDefault(preferences, "units_wind_key", 0)
        distanceUnitType = PreferencesHelper.getIntAsStringOrSetDefault(preferences, "units_distance_key", 0)
        precipUnitType = PreferencesHelper.getIntAsStringOrSetDefault(preferences, "units_precip_key", 0)
        pressureCorrection = PreferencesHelper.getIntAsStringOrSetDefault(preferences, "pressure_correction_key", 0)
        showTempDecimals = PreferencesHelper.getBooleanOrSetDefault(preferences, "show_temp_decimals_key", false)
        showTempForecastDecimals =
            PreferencesHelper.getBooleanOrSetDefault(preferences, "show_temp_forecast_decimals_key", false)
        windDirectionPreference = PreferencesHelper.getIntAsStringOrSetDefault(preferences, "direction_wind_key", 1)
    }

    /**
     * Only the unit name; getTempString itself appends a bare "°".
     */
    val tempUnit: String
        get() = context.getString(if (tempUnitType == 1) R.string.unit_temp_f else R.string.unit_temp_c)

    val pressureUnit: String
        get() = context.getString(
            when (pressureUnitType) {
                1 -> R.string.unit_pressure_in
                2 -> R.string.unit_pressure_mm
                else -> R.string.unit_pressure_hpa
            }
        )

    /**
     * The standard sea-level pressure of 1013.25 hPa in the pressure unit.
     */
    val normalPressure: Double
        get() = getPressureValue(NORMAL_PRESSURE_HPA)

    /**
     * celsius * 9 is evaluated first, so the division is done in Double and is not the integer 9 /
     * 5 = 1. For example, 21.4 °C gives 38.52 + 32 = 70.52 °F.
     */
    fun getTempValue(celsius: Double): Double = if (tempUnitType == 1) celsius * 9 / 5 + 32 else celsius

    /**
     * A temperature given in °C, e.g. "21°" or "21" without unit. With [showDecimals] a tenth is
     * shown when the value has one ("21.4°", but "21°"); [alwaysShowDecimals] always shows it
     * ("21.0°").
     */
    fun getTempString(
        temp: Double,
        addUnit: Boolean = true,
        alwaysShowDecimals: Boolean = false,
        showDecimals: Boolean = showTempDecimals
    ): String {
        // Rounding to a tenth first decides whether a decimal is shown. 21.04 becomes 21.0, which
        // equals rint, so it shows "21°". 21.36 becomes 21.4 and shows "21.4°" when showDecimals
        // is set. Without decimals, 21.4 prints as "21".
        val value = roundTo(getTempValue(temp), 1)
        val text = if (alwaysShowDecimals || (showDecimals && value != Math.rint(value)))
            format(value, 1) else format(value, 0)
        return if (addUnit) "$text°" else text
    }

    /**
     * Adds the correction in hPa and then converts, so every pressure shown carries it,
     * normalPressure included. For example, 1000 hPa with a correction of 3 in inHg is 1003 *
     * 0.02953 ≈ 29.62.
     */
    fun getPressureValue(hPa: Double): Double {
        return when (pressureUnitType) {
            1 -> (hPa + pressureCorrection) * HPA_TO_INHG
            2 -> (hPa + pressureCorrection) * HPA_TO_MMHG
            else -> hPa + pressureCorrection
        }
    }

    /**
     * A pressure given in hPa with its unit: "1013 hPa", "29.92 inHg", "760 mmHg".
     */
    fun getPressureString(hPa: Double): String {
        return "${format(getPressureValue(hPa), pressureDecimals)} $pressureUnit"
    }

    /**
     * An axis label of the graph, whose values are already in the pressure unit: "1013", "29.92".
     */
    fun getPressureStringForGraph(value: Float): String = format(value.toDouble(), pressureDecimals)

    /**
     * Two decimals only for inHg, whose readings lie near 30 where hPa lie near 1013; hPa and mmHg
     * are shown as whole numbers.
     */
    private val pressureDecimals: Int
        get() = if (pressureUnitType == 1) 2 else 0

    /**
     * Code 4 returns the Beaufort number itself as a Double. For example, 5 m/s gives 18.0 km/h,
     * 11.18 mph, 9.72 kn or 3 Bft.
     */
    fun getWindValue(metresPerSecond: Double): Double {
        return when (windUnitType) {
            1 -> metresPerSecond
            2 -> metresPerSecond * MS_TO_MPH
            3 -> metresPerSecond * MS_TO_KN
            4 -> getBeaufort(metresPerSecond).toDouble()
            else -> metresPerSecond * MS_TO_KMH
        }
    }

    /**
     * A wind speed given in m/s with its unit: "18 km/h", "5.0 m/s", "11 mph", "10 kn", "3 Bft".
     */
    fun getWindString(metresPerSecond: Double): String {
        val unit = context.getString(
            when (windUnitType) {
                1 -> R.string.unit_wind_ms
                2 -> R.string.unit_wind_mph
                3 -> R.string.unit_wind_kt
                4 -> R.string.unit_wind_bft
                else -> R.string.unit_wind_kmh
            }
        )
        // Only m/s keeps one decimal; km/h, mph, kn and Bft print as whole numbers.
        return "${format(getWindValue(metresPerSecond), if (windUnitType == 1) 1 else 0)} $unit"
    }

    /**
     * The nearest of the 16 compass points for a direction in degrees, e.g. 100° gives "E".
     */
    fun getWindDirString(degree: Double): String {
        // The double modulo maps any angle into 0..360, so -10 becomes 350. Dividing by 22.5 and
        // rounding gives the nearest point, and % 16 folds the 16 from 350 or 359 back to 0,
        // north.
        val index = ((degree % 360 + 360) % 360 / 22.5).roundToInt() % 16
        return context.getString(WIND_DIRECTIONS[index])
    }

    /**
     * A distance given in km as a whole number in the distance unit; null for null.
     */
    fun getDistanceValue(km: Double?): Int? {
        if (km == null) return null
        // Rounds to whole units: 10 km is 6.21 miles and gives 6.
        return (if (distanceUnitType == 1) km / KM_PER_MILE else km).roundToInt()
    }

    /**
     * A distance in the distance unit (as the settings store it) in km.
     */
    fun getDistanceInKm(value: Int): Double = if (distanceUnitType == 1) value * KM_PER_MILE else value.toDouble()

    /**
     * A distance given in metres with its unit: "12.3 km", "7.6 mi".
     */
    fun getDistance(metres: Double): String {
        // Takes metres, unlike getDistanceValue, which takes km. For example, 5000 m gives "5.0
        // km" or 5 / 1.609344 = 3.107, shown as "3.1 mi".
        val km = metres / 1000
        return if (distanceUnitType == 1)
            "${format(km / KM_PER_MILE, 1)} ${context.getString(R.string.unit_distance_miles)}"
        else
            "${format(km, 1)} ${context.getString(R.string.unit_distance_km)}"
    }

    /**
     * Divides by 25.4, so 25.4 mm is 1.0 in.
     */
    fun getPrecipValue(mm: Double): Double = if (precipUnitType == 1) mm / MM_PER_INCH else mm

    /**
     * A precipitation intensity given in mm/h: "1.2 mm/h", "0.05 in/h".
     */
    fun getPrecipString(mm: Double): String {
        return precipString(mm, if (precipUnitType == 1) R.string.unit_precip_inch else R.string.unit_precip_mm)
    }

    /**
     * A precipitation total given in mm, with the total's unit.
     */
    fun getPrecipTotalString(mm: Double): String {
        return precipString(
            mm,
            if (precipUnitType == 1) R.string.unit_precip_inch_total else R.string.unit_precip_mm_total
        )
    }

    /**
     * Shared by both precipitation strings. The number is converted and rounded the same way, and
     * only the unit resource differs.
     */
    private fun precipString(mm: Double, unitId: Int): String {
        // Inches get two decimals and millimetres one: 1.2 mm prints as "1.2", or as 1.2 / 25.4 =
        // 0.047, shown as "0.05".
        return "${format(getPrecipValue(mm), if (precipUnitType == 1) 2 else 1)} ${context.getString(unitId)}"
    }

    /**
     * A percentage given as 0..100: "45%".
     */
    fun getPercentString(value: Number): String = "${value.toDouble().roundToInt()}%"

    /**
     * Rounds to exactly the number of decimals the pattern prints, then formats in the app locale.
     */
    private fun format(value: Double, decimals: Int): String {
        // Rounding first keeps "-0" away: -0.2 shows as "0".
        return String.format(locale, "%.${decimals}f", roundTo(value, decimals))
    }

    /**
     * Scales by 10^decimals, rounds with Math.round and scales back. Math.round sends halves up,
     * so 2.25 with one decimal gives 22.5 → 23 → 2.3, and -2.25 gives -22.5 → -22 → -2.2.
     */
    private fun roundTo(value: Double, decimals: Int): Double {
        val factor = Math.pow(10.0, decimals.toDouble())
        val rounded = Math.round(value * factor) / factor
        // -0.0 becomes 0.0
        return if (abs(rounded) == 0.0) 0.0 else rounded
    }

    companion object {
        private const val NORMAL_PRESSURE_HPA = 1013.25
        /**
         * Multiply hPa by these factors to get inHg or mmHg, and m/s to get km/h, mph or kn.
         * KM_PER_MILE and MM_PER_INCH are divisors instead.
         */
        private const val HPA_TO_INHG = 0.0295299830714
        private const val HPA_TO_MMHG = 0.750061683
        private const val MS_TO_KMH = 3.6
        private const val MS_TO_MPH = 2.2369362920544
        private const val MS_TO_KN = 1.9438444924406
        private const val KM_PER_MILE = 1.609344
        private const val MM_PER_INCH = 25.4

        // upper limits in m/s of Beaufort 0..11; above the last is 12
        private val BEAUFORT_LIMITS = doubleArrayOf(0.5, 1.5, 3.3, 5.5, 7.9, 10.7, 13.8, 17.1, 20.7, 24.4, 28.4, 32.6)

        /**
         * The sixteen compass points, clockwise from north, one for each 22.5°, in the order of
         * getWindDirString's index.
         */
        private val WIND_DIRECTIONS = intArrayOf(
            R.string.wind_dir_n, R.string.wind_dir_nne, R.string.wind_dir_ne, R.string.wind_dir_ene,
            R.string.wind_dir_e, R.string.wind_dir_ese, R.string.wind_dir_se, R.string.wind_dir_sse,
            R.string.wind_dir_s, R.string.wind_dir_ssw, R.string.wind_dir_sw, R.string.wind_dir_wsw,
            R.string.wind_dir_w, R.string.wind_dir_wnw, R.string.wind_dir_nw, R.string.wind_dir_nnw
        )

        /**
         * Returns the index of the first limit above the speed. 0.3 m/s gives 0, and 5.5 gives 4
         * because the test is strict. From 32.6 up no limit matches, and the result is 12.
         */
        private fun getBeaufort(metresPerSecond: Double): Int {
            val index = BEAUFORT_LIMITS.indexOfFirst { metresPerSecond < it }
            return if (index < 0) 12 else index
        }
    }
}
