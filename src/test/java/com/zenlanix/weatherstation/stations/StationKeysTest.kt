/*
 * Tests the WeatherFlow and Weather Underground screens, where a key or token must pass Test
 * before OK becomes usable, and checks the rule that only one station source is on at a time. The
 * `test` helper fills the fields, taps Test and waits for the status text. Each screen is reused
 * across several tries in a loop, so it enables the source only when unchecked and clears the
 * status before each try. `offline` from the shared support stops the stub server to cover the
 * no-connection message. The last test starts the main screen only to register its preference
 * listener, then flips the source flags directly.
 */
package com.zenlanix.weatherstation.stations

import android.app.Activity
import android.widget.Button
import android.widget.EditText
import android.widget.Spinner
import android.widget.TextView
import android.provider.Settings
import androidx.preference.PreferenceManager
import com.zenlanix.weatherstation.MainActivity
import com.zenlanix.weatherstation.R
import com.zenlanix.weatherstation.helpers.CityHelper
import com.zenlanix.weatherstation.json.City
import com.zenlanix.weatherstation.stations.StationsTestSupport.assertUsable
import com.zenlanix.weatherstation.stations.StationsTestSupport.offline
import com.zenlanix.weatherstation.stations.StationsTestSupport.shown
import com.zenlanix.weatherstation.stations.StationsTestSupport.waitFor
import com.zenlanix.weatherstation.weatherflow.WeatherFlowStation
import io.ktor.http.HttpStatusCode
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import stubserver.StationsApi
import stubserver.StubServer
import com.zenlanix.weatherstation.weatherflow.LoginActivity as WflLoginActivity
import com.zenlanix.weatherstation.wunderground.LoginActivity as WuLoginActivity

/**
 * The WeatherFlow and Weather Underground screens, which test a key before it can be stored, and
 * the main screen's rule that one station source at a time is on.
 */
@RunWith(RobolectricTestRunner::class)
class StationKeysTest {
    private val app = RuntimeEnvironment.getApplication()
    private val preferences = PreferenceManager.getDefaultSharedPreferences(app)

    @Before
    fun setUp() {
        // A device as a user has it: the main screen reads the brightness.
        Settings.System.putInt(app.contentResolver, Settings.System.SCREEN_BRIGHTNESS, 128)
        // The failing flag is reset so a failure left over from another test does not leak into
        // these.
        StubServer.start()
        StubServer.failing = false
        CityHelper.storeCity(preferences, City(null, "Munich", "Germany", 48.14, 11.58, true))
    }

    @Test
    fun weatherFlowTestWithAGoodTokenListsTheStationsAndOkStoresThem() {
        val screen = Robolectric.buildActivity(WflLoginActivity::class.java).setup().get()
        // A valid token for the stub is one that lists stations. Other tests use other tokens for
        // the no-station case.
        test(screen, R.id.wfl_enabled, R.id.wfl_test_btn, R.id.wfl_test_state, R.id.wfl_apikey to "wfl-2")

        assertEquals(app.getString(R.string.wfl_test_successful), text(screen, R.id.wfl_test_state))
        val stations = screen.findViewById<Spinner>(R.id.station_names_drop_down)
        assertEquals(2, stations.adapter.count)
        // As on the Netatmo screen, the station nearest the stored city is preselected.
        assertEquals("Munich 1", (stations.selectedItem as WeatherFlowStation).name)
        assertUsable(true, screen.findViewById(R.id.wfl_ok_btn))

        screen.findViewById<Button>(R.id.wfl_ok_btn).performClick()
        assertTrue(screen.isFinishing)
        assertTrue(preferences.getBoolean("pref_wfl_enabled", false))
        assertEquals("wfl-2", preferences.getString("pref_wfl_apikey", null))
        // The numeric station id is stored as a string.
        assertEquals((stations.selectedItem as WeatherFlowStation).id.toString(),
            preferences.getString("pref_wfl_station_id", null))
    }

    @Test
    fun weatherFlowWrongTokenNoStationAndNoConnectionEachTellTheirOwn() {
        val screen = Robolectric.buildActivity(WflLoginActivity::class.java).setup().get()
        val tries = listOf(
            "wrong" to app.getString(R.string.wfl_test_failed_wrong_apikey).format(HttpStatusCode.Unauthorized),
            "wfl-0" to app.getString(R.string.wfl_test_failed_no_data))
        for ((token, message) in tries) {
            // Each try reuses the same screen; `test` clears the status first, so every message
            // checked belongs to its own try.
            test(screen, R.id.wfl_enabled, R.id.wfl_test_btn, R.id.wfl_test_state, R.id.wfl_apikey to token)
            assertEquals(message, text(screen, R.id.wfl_test_state))
            assertUsable(false, screen.findViewById(R.id.wfl_ok_btn))
        }
        offline { test(screen, R.id.wfl_enabled, R.id.wfl_test_btn, R.id.wfl_test_state, R.id.wfl_apikey to "wfl-1") }
        // The connection failure message contains a varying error detail, so only its fixed
        // beginning is compared.
        assertNoConnection(screen, R.string.wfl_test_failed_no_connection, R.id.wfl_test_state, R.id.wfl_ok_btn)
    }

    @Test
    fun wundergroundTestWithAGoodKeyShowsTheStationAndOkStoresIt() {
        val screen = Robolectric.buildActivity(WuLoginActivity::class.java).setup().get()
        test(screen, R.id.wu_enabled, R.id.wu_test_btn, R.id.wu_test_state,
            R.id.wu_apikey to StationsApi.WU_API_KEY, R.id.wu_station_id to " imunic42 ")

        val status = text(screen, R.id.wu_test_state).lines()
        assertEquals(app.getString(R.string.wu_test_successful), status[0])
        // The second line is name, place and distance in km. The number class allows dots and
        // commas, so any locale's separators match.
        assertTrue(status[1], Regex(".+, .+, [0-9.,]+ km").matches(status[1]))
        assertUsable(true, screen.findViewById(R.id.wu_ok_btn))

        screen.findViewById<Button>(R.id.wu_ok_btn).performClick()
        assertTrue(screen.isFinishing)
        assertTrue(preferences.getBoolean("pref_wu_enabled", false))
        assertEquals(StationsApi.WU_API_KEY, preferences.getString("pref_wu_apikey", null))
        // Stored trimmed and upper-cased, as entered it was " imunic42 ".
        assertEquals("IMUNIC42", preferences.getString("pref_wu_station_id", null))
    }

    @Test
    fun wundergroundWrongKeyUnknownStationAndNoConnectionEachTellTheirOwn() {
        val screen = Robolectric.buildActivity(WuLoginActivity::class.java).setup().get()
        val tries = listOf(
            Triple("wrong", "IMUNIC42", app.getString(R.string.wu_test_failed_wrong_apikey).format(HttpStatusCode.Unauthorized)),
            Triple(StationsApi.WU_API_KEY, "NOSTATION", app.getString(R.string.wfl_test_failed_no_data)))
        for ((key, station, message) in tries) {
            test(screen, R.id.wu_enabled, R.id.wu_test_btn, R.id.wu_test_state, R.id.wu_apikey to key, R.id.wu_station_id to station)
            assertEquals(message, text(screen, R.id.wu_test_state))
            assertUsable(false, screen.findViewById(R.id.wu_ok_btn))
        }
        offline {
            test(screen, R.id.wu_enabled, R.id.wu_test_btn, R.id.wu_test_state,
                R.id.wu_apikey to StationsApi.WU_API_KEY, R.id.wu_station_id to "IMUNIC42")
        }
        assertNoConnection(screen, R.string.wu_test_failed_no_connection, R.id.wu_test_state, R.id.wu_ok_btn)
    }

    @Test
    fun turningOneSourceOnTurnsTheOtherTwoOff() {
        preferences.edit().putBoolean("pref_wfl_enabled", true).putString("weather_data_provider_key", "19").apply()
        // Setting up the main screen registers its preference listener, which enforces the
        // one-source rule below.
        Robolectric.buildActivity(MainActivity::class.java).setup()

        // Every change is written after setup, so the listener reacts to it synchronously on
        // apply.
        preferences.edit().putBoolean("pref_wu_enabled", true).apply()
        // The order is netatmo, Weather Underground, WeatherFlow, as built in `sources`.
        assertEquals(listOf(false, true, false), sources())
        // Turning WeatherFlow off also moves the provider key from "19" to "0", and turning it on
        // again restores "19".
        assertEquals("0", preferences.getString("weather_data_provider_key", null))

        preferences.edit().putBoolean("pref_wfl_enabled", true).apply()
        assertEquals(listOf(false, false, true), sources())
        assertEquals("19", preferences.getString("weather_data_provider_key", null))

        preferences.edit().putBoolean("pref_netatmo_enabled", true).apply()
        assertEquals(listOf(true, false, false), sources())
        assertEquals("0", preferences.getString("weather_data_provider_key", null))
    }

    /**
     * Enables the source if needed, types the [fields], taps Test and waits for its answer.
     */
    private fun test(screen: Activity, enabledId: Int, testId: Int, stateId: Int, vararg fields: Pair<Int, String>) {
        val enabled = screen.findViewById<TextView>(enabledId) as android.widget.CheckBox
        // A click toggles the box, so clicking an already checked box would turn the source off on
        // a later try.
        if (!enabled.isChecked) enabled.performClick()
        for ((id, value) in fields) screen.findViewById<EditText>(id).setText(value)
        assertUsable(true, screen.findViewById(testId))
        val state = screen.findViewById<TextView>(stateId)
        // Cleared so the wait below cannot succeed on the previous try's message.
        state.text = ""
        screen.findViewById<Button>(testId).performClick()
        // The answer comes from a background request, so the helper polls until the status is
        // visible and not empty.
        waitFor("the test's answer") { shown(state) && state.text.isNotEmpty() }
    }

    private fun assertNoConnection(screen: Activity, messageId: Int, stateId: Int, okId: Int) {
        // Keeps the message text before its first placeholder, so the varying error detail is not
        // compared.
        val prefix = app.getString(messageId).substringBefore("%1")
        assertTrue(text(screen, stateId), text(screen, stateId).startsWith(prefix))
        assertUsable(false, screen.findViewById(okId))
    }

    private fun sources() = listOf("pref_netatmo_enabled", "pref_wu_enabled", "pref_wfl_enabled")
        .map { preferences.getBoolean(it, false) }

    private fun text(activity: Activity, id: Int) = activity.findViewById<TextView>(id).text.toString()
}
