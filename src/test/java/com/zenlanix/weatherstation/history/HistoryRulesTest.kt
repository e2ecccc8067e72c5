package com.zenlanix.weatherstation.history

import android.database.sqlite.SQLiteDatabase
import android.location.Location
import android.view.ContextThemeWrapper
import androidx.preference.PreferenceManager
import com.github.mikephil.charting.charts.CombinedChart
import com.zenlanix.weatherstation.R
import com.zenlanix.weatherstation.helpers.ColorHelper
import com.zenlanix.weatherstation.helpers.DateTimeHelper
import com.zenlanix.weatherstation.helpers.UnitHelper
import com.zenlanix.weatherstation.history.database.HistoricalData
import com.zenlanix.weatherstation.history.database.HistoricalDataDb
import com.zenlanix.weatherstation.json.Forecast
import com.zenlanix.weatherstation.json.WeatherInfo
import java.util.Calendar
import java.util.Date
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/**
 * The rules the history rests on: which stored value fills which point of the graph, how the graph
 * draws them, and the store's upgrade from version 9.
 */
@RunWith(RobolectricTestRunner::class)
class HistoryRulesTest {
    private val context = RuntimeEnvironment.getApplication()
    private val munich = Location("").apply { latitude = 48.14; longitude = 11.58 }
    // 14:37 local time: with 5 points 3 hours apart and 2 forecast points, the graph shows
    // 02, 05, 08, 11, 14 | 17, 20 o'clock at positions 1..7.
    private val now: Date = Calendar.getInstance().apply { set(2024, 5, 10, 14, 37, 0); set(Calendar.MILLISECOND, 0) }.time
    private lateinit var db: HistoricalDataDb

    /** Minutes after 14:00. */
    private fun at(minutes: Int) = now.time - 37 * 60_000L + minutes * 60_000L

    private fun store(minutes: Int, temperature: Double?, pressure: Double? = null, lat: Double = 48.14,
                      isFuture: Boolean = false) {
        db.historicalDataDao().insert(HistoricalData(time = at(minutes), isFuture = isFuture, lat = lat,
            lon = 11.58, temperature = temperature, pressure = pressure))
    }

    private fun manager() = HistoricalDataManager(db.historicalDataDao(), 5, 2, 3, munich, 20_000.0, now)

    @Before
    fun setUp() {
        db = HistoricalDataDb.create(context)
    }

    @After
    fun tearDown() {
        db.close()
    }

    @Test
    fun eachPointTakesTheNearestValueWithinHalfTheIntervalFromNearby() {
        store(-540 + 20, 1.0)                  // 05:20, nearest to 05:00
        store(-540 + 50, 2.0)                  // 05:50
        store(-440, 7.0)                       // 06:40, too far from 05:00, farther from 08:00 than 09:00
        store(-360, null, pressure = 1000.0)   // 08:00, but without a temperature
        store(-300, 3.0)                       // 09:00
        store(-180, 9.0, lat = 52.52)          // 11:00 in Berlin, beyond the 20 km
        val manager = manager()

        assertEquals(mapOf(2f to 1f, 3f to 3f), manager.getHistoricalValues(HistoryType.TEMPERATURE))
        assertEquals(mapOf(3f to 1000f), manager.getHistoricalValues(HistoryType.PRESSURE))
        // Points without any nearby observation are the ones the backend is asked to fill.
        val hours = manager.missingDataPoints.map { Calendar.getInstance().apply { time = it }.get(Calendar.HOUR_OF_DAY) }
        assertEquals(listOf(2, 11, 14), hours)
    }

    @Test
    fun forecastsCountOnlyAfterTheObservationTime() {
        store(-180, 30.0, isFuture = true)     // an old forecast for 11:00
        val manager = manager()
        manager.insertValues(listOf(Forecast(time = Date(at(-10)), temperature = 31.0),   // 13:50
            Forecast(time = Date(at(170)), temperature = 25.0)), 48.14, 11.58, true)      // 16:50
        manager.injectCurrent(WeatherInfo(time = at(37), temp = 20.0))

        // The forecast stored before is replaced; the current observation shows at 14:00.
        assertEquals(mapOf(5f to 20f, 6f to 25f), manager.getHistoricalValues(HistoryType.TEMPERATURE))
        // An observation after the forecast's time outdates it.
        manager.injectCurrent(WeatherInfo(time = at(175), temp = 21.0))
        assertEquals(mapOf(5f to 21f), manager.getHistoricalValues(HistoryType.TEMPERATURE))
    }

    @Test
    fun observationsAreStoredOncePerTime() {
        val manager = manager()
        manager.insertCurrent(WeatherInfo(time = at(30), temp = 20.0))
        manager.insertCurrent(WeatherInfo(time = at(30), temp = 20.0))
        manager.insertValues(listOf(Forecast(time = Date(at(30)), temperature = 19.0),
            Forecast(time = Date(at(-60)), temperature = 18.0)), 48.14, 11.58, false)

        val rows = db.historicalDataDao().getData(0, Long.MAX_VALUE)
        assertEquals(listOf(18.0, 20.0), rows.map { it.temperature })
        assertTrue(rows.none { it.isFuture })
    }

    @Test
    fun graphPlacesValuesInTheChosenUnitsWithForecastsInTheirColours() {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString("units_temp_key", "1").commit()
        store(-540, 10.0, pressure = 1005.0)   // 05:00
        val themed = ContextThemeWrapper(context, R.style.Dark)
        val manager = manager()
        manager.insertValues(listOf(Forecast(time = Date(at(180)), temperature = 20.0, pressure = 1020.0)), 48.14, 11.58, true)
        val chart = CombinedChart(themed)

        GraphHelper(chart, themed, UnitHelper(themed), DateTimeHelper(themed), manager, 5, 2, true,
            HistoryType.TEMPERATURE, HistoryType.PRESSURE, 2).updateGraph()

        val line = chart.data!!.lineData!!.dataSets.single()
        assertEquals(listOf(2f to 50f, 6f to 68f), line.values.map { it.x to it.y })
        assertEquals(listOf(2f to 1005f, 6f to 1020f), chart.data!!.barData!!.dataSets.single().values.map { it.x to it.y })
        assertEquals(ColorHelper.getColorFromAttr(R.attr.colorGraphDataSet1Values, themed), line.getColor(0))
        assertEquals(ColorHelper.getColorFromAttr(R.attr.colorGraphDataSet1FutureValues, themed), line.getColor(1))
        // Relative times count from the current hour; the axis ends are blank.
        assertEquals(listOf("", "-12h", "0", "+3h", ""), listOf(0f, 1f, 5f, 6f, 8f).map { chart.xAxis.getFormattedLabel(it) })
        assertTrue(chart.axisRight.axisMinimum < 1005f && chart.axisRight.axisMaximum > 1020f)
        assertEquals(0f, (chart.axisLeft.axisMaximum - chart.axisLeft.axisMinimum) % 4)
    }

    @Test
    fun validTypesFollowTheProviderAndStation() {
        val prefs = PreferenceManager.getDefaultSharedPreferences(context)
        prefs.edit().putString("weather_data_provider_key", "4").commit()
        assertTrue(HistoryType.PM2_5 in GraphHelper.getValidHistoryTypes(prefs))
        assertFalse(HistoryType.TEMPERATURE_IN in GraphHelper.getValidHistoryTypes(prefs))
        prefs.edit().putString("weather_data_provider_key", "11").putBoolean("pref_netatmo_enabled", true).commit()
        val types = GraphHelper.getValidHistoryTypes(prefs)
        assertTrue(HistoryType.TEMPERATURE_IN in types && HistoryType.CO2 in types)
        assertFalse(HistoryType.PM2_5 in types)
    }

    @Test
    fun version9StoreOpensWithItsRowsKept() {
        db.close()
        val file = context.getDatabasePath(HistoricalDataDb.DATABASE_NAME)
        file.parentFile!!.mkdirs()
        file.delete()
        SQLiteDatabase.openOrCreateDatabase(file, null).use { old ->
            old.execSQL("CREATE TABLE historical_values (time INTEGER NOT NULL, timeStr TEXT, lat REAL NOT NULL, " +
                "lon REAL NOT NULL, temperature REAL, temperatureIn REAL, pressure REAL, humidity INTEGER, " +
                "humidityIn INTEGER, windSpeed REAL, windDeg REAL, dewPoint REAL, apparentTemp REAL, " +
                "precipIntensity REAL, precipIntensityTotal REAL, precipType TEXT, cloudCover REAL, " +
                "uvIndexDouble REAL, ozone REAL, solarRadiation REAL, windGust REAL, visibility REAL, co2 INTEGER, " +
                "id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL)")
            old.execSQL("INSERT INTO historical_values (time, lat, lon, temperature, pressure, co2) VALUES (?, ?, ?, ?, ?, ?)",
                arrayOf<Any>(at(0), 48.14, 11.58, 12.5, 1011.0, 420))
            old.version = 9
        }

        db = HistoricalDataDb.create(context)
        val row = db.historicalDataDao().getData(0, Long.MAX_VALUE).single()
        assertEquals(listOf<Any?>(at(0), 12.5, 1011.0, 420, false), listOf(row.time, row.temperature, row.pressure, row.co2, row.isFuture))
        assertNull(row.pm25)
    }
}
