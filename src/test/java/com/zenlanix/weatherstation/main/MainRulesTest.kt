/*
 * Checks the main screen's rules by restoring MainActivity from a saved state that carries a
 * WeatherInfo built here, so no fetch is needed to fill the screen. weather() places its forecasts
 * around the current hour and today's noon. Each test then reads list sizes, the model's pressure
 * tendency, the second temperature's visibility or the splitter position. Preferences written
 * before restoreWith take effect when the screen is built; ones written afterwards need idle() to
 * reach a live screen. Requests recorded by StubServer show whether and when a fetch happened.
 */
package com.zenlanix.weatherstation.main

import android.os.SystemClock
import android.provider.Settings
import android.view.MotionEvent
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.zenlanix.weatherstation.MainActivity
import com.zenlanix.weatherstation.R
import com.zenlanix.weatherstation.clock.ClockView
import com.zenlanix.weatherstation.helpers.CityHelper
import com.zenlanix.weatherstation.helpers.PressureTendencyHelper
import com.zenlanix.weatherstation.json.City
import com.zenlanix.weatherstation.json.Forecast
import com.zenlanix.weatherstation.json.WeatherInfo
import com.zenlanix.weatherstation.main.MainTestSupport.app
import com.zenlanix.weatherstation.main.MainTestSupport.grantPro
import com.zenlanix.weatherstation.main.MainTestSupport.idle
import com.zenlanix.weatherstation.main.MainTestSupport.preferences
import com.zenlanix.weatherstation.main.MainTestSupport.restoreWith
import com.zenlanix.weatherstation.main.MainTestSupport.waitFor
import com.zenlanix.weatherstation.main.MainTestSupport.weatherRequests
import com.zenlanix.weatherstation.splitpane.SplitPaneLayout
import com.zenlanix.weatherstation.temperature.TemperatureViewMain
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.util.Calendar
import java.util.Date

/**
 * The rules behind the main screen: which forecasts show, when the weather is fetched again, the
 * derived pressure tendency and the splitter position.
 */
@RunWith(RobolectricTestRunner::class)
class MainRulesTest {
    /**
     * One hour in milliseconds.
     */
    private val hour = 60 * 60 * 1000L
    /**
     * Read once per test instance, so every forecast time and last update time in a test share one
     * clock reading.
     */
    private val now = System.currentTimeMillis()
    /**
     * now rounded down to the start of its hour since the epoch, e.g. 10:47 becomes 10:00.
     */
    private val thisHour = now - now % hour

    @Before
    fun setUp() = MainTestSupport.setUpDevice()

    /**
     * Noon on the day that many days ahead, in the default time zone; minutes and seconds keep the
     * current time's values.
     */
    private fun noon(days: Int): Date = Calendar.getInstance().apply {
        add(Calendar.DAY_OF_YEAR, days)
        set(Calendar.HOUR_OF_DAY, 12)
    }.time

    /**
     * Hourly forecasts from an hour ago to six hours ahead, daily ones from today on; a forecast
     * without a time comes first in each list and is left out.
     */
    private fun weather(tendency: Int? = null) = WeatherInfo(
        time = now, description = "rain", temp = 10.0, apparentTemp = 8.0, pressure = 1010.0,
        pressureTendencyCode = tendency,
        hourlyForecasts = listOf(Forecast(temperature = 9.0)) + (-1..6).map {
            // Eight hourly forecasts from thisHour minus one hour to thisHour plus six; only the
            // one at thisHour plus one has 1013 hPa, the rest 1000 hPa.
            Forecast(time = Date(thisHour + it * hour), temperature = 10.0, pressure = if (it == 1) 1013.0 else 1000.0)
        },
        dailyForecasts = listOf(Forecast(temperatureMin = 4.0)) +
            (0..2).map { Forecast(time = noon(it), temperatureMin = 5.0, temperatureMax = 12.0) }
    )

    /**
     * Counts the adapter's items, so rows the RecyclerView hasn't laid out still count.
     */
    private fun rows(main: MainActivity, id: Int) = main.findViewById<RecyclerView>(id).adapter!!.itemCount

    @Test
    fun hourlyForecastsAreFilteredByTheIntervalOnlyWithPro() {
        preferences.edit().putString("forecast_interval_key", "3").apply()
        // Without Pro the interval setting is ignored: all eight timed forecasts show and the
        // untimed first one doesn't.
        assertEquals(8, rows(restoreWith(weather()), R.id.weather_hourly_list))
        grantPro()
        // From the next full hour on, every third hour: two of the eight.
        assertEquals(2, rows(restoreWith(weather()), R.id.weather_hourly_list))
    }

    @Test
    fun todaysDailyForecastShowsOnlyWhenSetSo() {
        // Three timed daily forecasts, today to two days ahead; the untimed first one is dropped.
        assertEquals(3, rows(restoreWith(weather()), R.id.weather_daily_list))
        preferences.edit().putBoolean("current_day_forecast_key", false).apply()
        // With today hidden, only the two later days remain.
        assertEquals(2, rows(restoreWith(weather()), R.id.weather_daily_list))
    }

    @Test
    fun aMissingPressureTendencyComesFromTheNextForecast() {
        // 1010 hPa now, 1013 hPa at the first forecast ahead: rising fast.
        assertEquals(PressureTendencyHelper.RISING_FAST,
            MainTestSupport.model(restoreWith(weather()))!!.pressureTendencyCode)
        // A tendency supplied with the weather is kept as it is.
        assertEquals(PressureTendencyHelper.FALLING,
            MainTestSupport.model(restoreWith(weather(PressureTendencyHelper.FALLING)))!!.pressureTendencyCode)
    }

    @Test
    fun theWeatherIsFetchedWhenForcedFlaggedOrDue() {
        // Fetched a moment ago and nothing flagged: the kept weather shows, nothing is asked.
        val main = restoreWith(weather())
        // The description is shown with its first letter capitalized.
        assertEquals("Rain", main.findViewById<TextView>(R.id.weather_detail).text.toString())
        // Restored within the refresh period with nothing flagged, so the restore alone sends no
        // request.
        assertEquals(0, weatherRequests().size)

        // A history setting flags an update: the next plain update fetches.
        preferences.edit().putString("history_values_number_key", "24").apply()
        // Used here as the plain update; the test expects the flag set by the history setting to
        // make it fetch.
        main.nextGraphBars(View(main))
        waitFor("the flagged fetch") { weatherRequests().size == 1 }

        // 31 minutes after the last update the standard refresh period has passed.
        restoreWith(weather(), Date(now - 31 * 60 * 1000L))
        // A second activity, restored with an older update time, fetches by itself without any
        // flag.
        waitFor("the due fetch") { weatherRequests().size == 2 }

        // onRefresh fetches even though the weather was just updated.
        main.onRefresh()
        waitFor("the forced fetch") { weatherRequests().size == 3 }
    }

    @Test
    fun equalTemperaturesHideTheSecondOneAsNewValuesArrive() {
        // Granted before the restore, so the screen is built with Pro.
        grantPro()
        // Real temperature first, apparent beside it; equal ones are hidden.
        val view = restoreWith(weather()).findViewById<TemperatureViewMain>(R.id.temperature_result)
        val second = view.findViewById<View>(R.id.secondary_temperature)
        // Real 10.0 and apparent 8.0 differ, so both show.
        assertEquals(View.VISIBLE, second.visibility)
        view.apparentTemperature = 10f
        // An apparent temperature equal to the real 10 hides the second one at once, with no idle
        // needed.
        assertEquals(View.GONE, second.visibility)
        view.realTemperature = 12f
        // A new real value of 12 differs again, and the second one returns.
        assertEquals(View.VISIBLE, second.visibility)
    }

    @Test
    fun aDestroyedMainScreenNoLongerFollowsSettingsOrTheClockFormat() {
        // A stored city lets the screen start without looking for a position.
        CityHelper.storeCity(preferences, City(null, "Testville", "DE", 48.14, 11.58, true))
        preferences.edit().putInt("pref_splitter_position", 100).apply()
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        val pane = controller.get().findViewById<SplitPaneLayout>(R.id.split_pane_layout)
        // Counts content observers on the system settings whose class name starts with
        // ClockView's, so its inner and anonymous classes count as well.
        fun clockObservers() = shadowOf(app.contentResolver).getContentObservers(Settings.System.CONTENT_URI)
            .count { it.javaClass.name.startsWith(ClockView::class.java.name) }
        assertEquals(1, clockObservers())

        // Takes the activity through to destroy; afterwards the clock observer must be gone and
        // preference changes must not reach the pane.
        controller.pause().stop().destroy()
        // On a live screen this change closes the first pane, as the splitter test shows.
        preferences.edit().putBoolean("layout_show_history_key", false).apply()
        idle()
        // Still 100, because the destroyed screen didn't react.
        assertEquals(100, pane.splitterPosition)
        assertEquals(0, clockObservers())
    }

    private fun touch(pane: SplitPaneLayout, action: Int, y: Int) {
        // The down time and event time are both now, and each event is sent at the pane's
        // horizontal center.
        val time = SystemClock.uptimeMillis()
        pane.dispatchTouchEvent(MotionEvent.obtain(time, time, action, pane.width / 2f, y.toFloat(), 0))
    }

    @Test
    fun theSplitterKeepsTheUsersPositionAndClosesWithoutHistoryAndRadar() {
        preferences.edit().putInt("pref_splitter_position", 100).apply()
        val main = restoreWith(weather())
        val pane = main.findViewById<SplitPaneLayout>(R.id.split_pane_layout)
        assertEquals(100, pane.splitterPosition)

        // A drag is the user's: where it ends is stored.
        touch(pane, MotionEvent.ACTION_DOWN, 101)
        touch(pane, MotionEvent.ACTION_MOVE, 150)
        touch(pane, MotionEvent.ACTION_UP, 150)
        val dragged = pane.splitterPosition
        // The end position may land up to 10 px short of the finger at 150.
        assertEquals(true, dragged in 140..150)
        assertEquals(dragged, preferences.getInt("pref_splitter_position", 0))

        // With neither history nor radar the first pane closes; the stored position stays.
        preferences.edit().putBoolean("layout_show_history_key", false).apply()
        // idle lets the preference change reach the screen.
        idle()
        // 0 closes the first pane, while the stored position is left alone so it can come back.
        assertEquals(0, pane.splitterPosition)
        assertEquals(dragged, preferences.getInt("pref_splitter_position", 0))
        preferences.edit().putBoolean("layout_show_history_key", true).apply()
        idle()
        // Showing history again brings back the dragged position.
        assertEquals(dragged, pane.splitterPosition)
    }
}
