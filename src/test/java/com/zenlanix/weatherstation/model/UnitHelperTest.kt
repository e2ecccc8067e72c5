/*
 * Checks how UnitHelper turns stored values into numbers and display strings for the unit chosen
 * in settings. It covers temperature in Celsius or Fahrenheit with its decimal rules, pressure in
 * hPa, inHg or mmHg with a correction, and wind in five units and sixteen compass directions.
 * Distance, precipitation and percentages are covered too. Each helper is built after its settings
 * are written to the default preferences, so every assertion shows the result for one unit choice.
 */
package com.zenlanix.weatherstation.model

import android.content.Context
import androidx.preference.PreferenceManager
import com.zenlanix.weatherstation.R
import com.zenlanix.weatherstation.helpers.UnitHelper
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class UnitHelperTest {
    private val context: Context = RuntimeEnvironment.getApplication()

    private fun unitHelper(vararg settings: Pair<String, Any>): UnitHelper {
        val editor = PreferenceManager.getDefaultSharedPreferences(context).edit()
        for ((key, value) in settings) {
            // Booleans are stored as booleans and everything else as strings, the way list
            // preferences keep their values, so "units_temp_key" to 1 is stored as "1".
            if (value is Boolean) editor.putBoolean(key, value) else editor.putString(key, value.toString())
        }
        // commit writes synchronously, so the helper built next sees the settings; settings from
        // earlier calls in the same test stay in place.
        editor.commit()
        return UnitHelper(context)
    }

    private fun unit(id: Int) = context.getString(id)

    @Test
    fun temperatureInCelsiusWithDecimalRules() {
        val helper = unitHelper()
        assertEquals(unit(R.string.unit_temp_c), helper.tempUnit)
        assertEquals("21°", helper.getTempString(21.44))
        assertEquals("21", helper.getTempString(21.44, false))
        // Rounded to one decimal, 21.44 gives 21.4.
        assertEquals("21.4°", helper.getTempString(21.44, true, false, true))
        // a whole value keeps no decimal unless always asked for
        assertEquals("21°", helper.getTempString(21.02, true, false, true))
        assertEquals("21.0°", helper.getTempString(21.02, true, true, false))
        // −0.2 rounds to zero and shows without a minus sign; −2.6 rounds to −3.
        assertEquals("0°", helper.getTempString(-0.2))
        assertEquals("-3°", helper.getTempString(-2.6))
    }

    @Test
    fun temperatureSettingsFahrenheitAndDecimals() {
        val helper = unitHelper("units_temp_key" to 1, "show_temp_decimals_key" to true)
        assertEquals(unit(R.string.unit_temp_f), helper.tempUnit)
        assertEquals(212.0, helper.getTempValue(100.0), 1e-9)
        assertEquals("69.8°", helper.getTempString(21.0))
        // −20 °C is exactly −4 °F, a whole value, so no decimal shows even with decimals turned
        // on.
        assertEquals("-4°", helper.getTempString(-20.0))
    }

    @Test
    fun pressureInEachUnit() {
        val hpa = unitHelper("units_pressure_key" to 0)
        assertEquals("1013 ${unit(R.string.unit_pressure_hpa)}", hpa.getPressureString(1013.25))
        assertEquals(1013.25, hpa.normalPressure, 1e-9)
        // The graph label has no unit and takes a value already in the chosen unit, here rounded
        // to a whole hPa.
        assertEquals("998", hpa.getPressureStringForGraph(998.4f))

        val inHg = unitHelper("units_pressure_key" to 1)
        assertEquals(unit(R.string.unit_pressure_in), inHg.pressureUnit)
        // 1013.25 hPa is about 29.92 inHg, shown with two decimals; the graph label keeps two
        // decimals as well.
        assertEquals("29.92 ${unit(R.string.unit_pressure_in)}", inHg.getPressureString(1013.25))
        assertEquals(29.92, inHg.normalPressure, 0.005)
        assertEquals("29.50", inHg.getPressureStringForGraph(29.5f))

        val mmHg = unitHelper("units_pressure_key" to 2)
        assertEquals("760 ${unit(R.string.unit_pressure_mm)}", mmHg.getPressureString(1013.25))
        // 1 hPa is about 0.75006 mmHg, so 1013.25 hPa rounds to 760.
        assertEquals(750.06, mmHg.getPressureValue(1000.0), 0.01)

        val corrected = unitHelper("units_pressure_key" to 1, "pressure_correction_key" to 12)
        // The correction of 12 is added in hPa before converting: 1013.25 + 12 = 1025.25 hPa ≈
        // 30.28 inHg, rather than 29.92.
        assertEquals("30.28 ${unit(R.string.unit_pressure_in)}", corrected.getPressureString(1013.25))
    }

    @Test
    fun windInEachUnitAndDirections() {
        val expected = listOf(
            "36 ${unit(R.string.unit_wind_kmh)}", "10.0 ${unit(R.string.unit_wind_ms)}",
            "22 ${unit(R.string.unit_wind_mph)}", "19 ${unit(R.string.unit_wind_kt)}",
            "5 ${unit(R.string.unit_wind_bft)}"
        )
        // The index in the list is the stored unit type, and the input is in m/s: 10 m/s is 36
        // km/h, 10.0 m/s, about 22 mph, about 19 kt and Beaufort 5.
        expected.forEachIndexed { type, text ->
            assertEquals(text, unitHelper("units_wind_key" to type).getWindString(10.0))
        }
        val bft = unitHelper("units_wind_key" to 4)
        // Beaufort values are whole steps, from 0 for calm up to 12 as the ceiling reached at 40
        // m/s.
        assertEquals(0.0, bft.getWindValue(0.4), 0.0)
        assertEquals(12.0, bft.getWindValue(40.0), 0.0)

        val helper = unitHelper()
        assertEquals(unit(R.string.wind_dir_n), helper.getWindDirString(0.0))
        assertEquals(unit(R.string.wind_dir_e), helper.getWindDirString(100.0))
        assertEquals(unit(R.string.wind_dir_sw), helper.getWindDirString(225.0))
        // There are sixteen sectors of 22.5° each: 100° still falls in east, 337.5° sits exactly
        // on NNW, and 355° wraps back to north.
        assertEquals(unit(R.string.wind_dir_nnw), helper.getWindDirString(337.5))
        assertEquals(unit(R.string.wind_dir_n), helper.getWindDirString(355.0))
    }

    @Test
    fun distancePrecipitationAndPercent() {
        val km = unitHelper("units_distance_key" to 0, "units_precip_key" to 0)
        // The input is in metres: 12345 m shows as 12.3 km, or as 7.7 miles.
        assertEquals("12.3 ${unit(R.string.unit_distance_km)}", km.getDistance(12345.0))
        assertEquals(20, km.getDistanceValue(20.0))
        assertEquals(null, km.getDistanceValue(null))
        assertEquals(15.0, km.getDistanceInKm(15), 0.0)
        assertEquals("1.3 ${unit(R.string.unit_precip_mm)}", km.getPrecipString(1.25))
        assertEquals("12.0 ${unit(R.string.unit_precip_mm_total)}", km.getPrecipTotalString(12.0))

        val mi = unitHelper("units_distance_key" to 1, "units_precip_key" to 1)
        assertEquals("7.7 ${unit(R.string.unit_distance_miles)}", mi.getDistance(12345.0))
        // getDistanceValue takes kilometres: 20 km is about 12.4 miles, shown as 12;
        // getDistanceInKm converts back, 12 miles being about 19.31 km.
        assertEquals(12, mi.getDistanceValue(20.0))
        assertEquals(19.31, mi.getDistanceInKm(12), 0.01)
        // 2.54 mm is exactly 0.1 in, shown with two decimals; millimetres keep one decimal, so
        // 1.25 rounds up to 1.3.
        assertEquals("0.10 ${unit(R.string.unit_precip_inch)}", mi.getPrecipString(2.54))

        assertEquals("45%", km.getPercentString(45))
        assertEquals("13%", km.getPercentString(12.6))
    }
}
