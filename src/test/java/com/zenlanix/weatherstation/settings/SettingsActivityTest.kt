/*
 * Runs the settings screen against a live main screen. Every sub-screen and entry must open what
 * it should, and values limited to pro or premium are refused with their message while the stored
 * value stays. Accepted changes reach MainActivity at once, from units and view mode to layout,
 * theme, night options and resetting the history. All navigation goes through the helpers of
 * SettingsTestSupport, so each step taps a preference and idles the main looper as a user would.
 */
package com.zenlanix.weatherstation.settings

import android.app.AlarmManager
import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.TimePicker
import androidx.appcompat.app.AlertDialog
import androidx.preference.Preference
import com.zenlanix.weatherstation.BuyProActivity
import com.zenlanix.weatherstation.R
import com.zenlanix.weatherstation.SettingsActivity
import com.zenlanix.weatherstation.display.DisplayHelper
import com.zenlanix.weatherstation.history.database.HistoricalData
import com.zenlanix.weatherstation.history.database.HistoricalDataDb
import com.zenlanix.weatherstation.support.SupportActivity
import com.zenlanix.weatherstation.temperature.ViewMode
import com.zenlanix.weatherstation.upgrade.UpgradeActivity
import com.zenlanix.weatherstation.weatheritems.LayoutEditorActivity
import com.zenlanix.weatherstation.netatmo.LoginActivity as NetatmoLogin
import com.zenlanix.weatherstation.weatherflow.LoginActivity as WeatherFlowLogin
import com.zenlanix.weatherstation.wunderground.LoginActivity as WundergroundLogin
import java.util.Date
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlarmManager
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowSettings

class SettingsActivityTest : SettingsTestSupport() {

    @Test
    fun everySettingsScreenOpensAndEveryEntryItsScreen() {
        val settings = startSettings()
        // The summary shows the position text passed in by startSettings.
        assertEquals("48.1400; 11.5800", screen(settings).findPreference<Preference>("position_key")!!.summary)
        // The way to each sub-screen, and a setting it holds
        for ((path, key) in listOf(
            "units_screen_key/temperature_screen_key" to "temperature_mode_key",
            "units_screen_key/pressure_screen_key" to "pressure_correction_key",
            "units_screen_key/wind_screen_key" to "direction_wind_key",
            "units_screen_key/distance_screen_key" to "units_precip_key",
            "display_screen_key" to "night_end_key",
            "clock_screen_key" to "show_seconds_key",
            "forecasts_screen_key" to "forecast_interval_key",
            "history_screen_key" to "history_type_bars_key",
            "radar_screen_key" to "radar_zoom_key"
        )) {
            val keys = path.split("/")
            // The key doubles as the assertion message, naming the setting that is missing.
            assertNotNull(key, open(settings, *keys.toTypedArray()).findPreference(key))
            // One back per level opened returns to the main settings screen, so the next path
            // starts from the top.
            repeat(keys.size) { back(settings) }
            assertTrue(screen(settings) is SettingsActivity.MainFragment)
        }

        // Stored as a string but passed on as an int extra, so "13" must arrive as 13.
        preferences.edit().putString("weather_data_provider_key", "13").commit()
        for ((key, activity) in mapOf(
            "netatmo_key" to NetatmoLogin::class.java, "weather_flow_key" to WeatherFlowLogin::class.java,
            "wunderground_key" to WundergroundLogin::class.java, "weather_items_key" to LayoutEditorActivity::class.java,
            "support_key" to SupportActivity::class.java
        )) {
            tap(screen(settings), key)
            val started = shadowOf(settings).nextStartedActivity
            // The key serves as the message, naming the entry whose screen is wrong.
            assertEquals(key, activity.name, started.component!!.className)
            if (key == "support_key") {
                assertEquals(13, started.getIntExtra("weather_data_provider_key", 0))
                assertEquals("48.1400; 11.5800", started.getStringExtra("position"))
            }
        }
        // Where billing is not known to be supported, Buy Pro stands in for the upgrade screen.
        tap(screen(settings), "upgrade_key")
        val upgrade = shadowOf(settings).nextStartedActivity.component!!.className
        // Only the class name is compared, and either of the two screens is accepted.
        assertTrue(upgrade in listOf(UpgradeActivity::class, BuyProActivity::class).map { it.java.name })
        tap(screen(settings), "whats_new_key")
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing)
    }

    @Test
    fun withoutProAProOnlyValueIsRefusedWithItsMessageAndTheStoredValueStays() {
        // A stored non-default value, so the check below can tell a kept value from a reset one.
        preferences.edit().putString("temperature_mode_key", "0").commit()
        choose(open(startSettings(), "units_screen_key", "temperature_screen_key"), "temperature_mode_key", "2")
        assertEquals("0", preferences.getString("temperature_mode_key", null))
        assertEquals(context.getString(R.string.pro_feature_apparent_temperature), alertMessage())
    }

    @Test
    fun gatingLetsTheDefaultThroughAndAllWithTheEntitlement() {
        val settings = startSettings()
        // A list value equal to the default passes, another one does not.
        val forecasts = open(settings, "forecasts_screen_key")
        // "3" equals the default and passes; "1" is refused, and "3" stays.
        choose(forecasts, "forecast_interval_key", "3")
        choose(forecasts, "forecast_interval_key", "1")
        assertEquals("3", preferences.getString("forecast_interval_key", null))
        assertEquals(context.getString(R.string.pro_feature_forecast_interval), alertMessage())
        back(settings)
        // A switch counts as 1 when on: turning radar on is refused.
        tap(open(settings, "radar_screen_key"), "layout_show_radar_key")
        assertFalse(preferences.getBoolean("layout_show_radar_key", false))
        assertEquals(context.getString(R.string.pro_feature_radar), alertMessage())
        back(settings)
        // Refreshing faster than every 30 minutes needs premium.
        choose(screen(settings), "refresh_frequency_key", "60")
        choose(screen(settings), "refresh_frequency_key", "15")
        assertEquals("60", preferences.getString("refresh_frequency_key", null))
        assertEquals(context.getString(R.string.premium_feature_frequent_updates), alertMessage())

        // With the entitlement (pro values: see the next tests)
        entitle("premium")
        // A freshly started settings screen, created after the entitlement was fetched.
        choose(screen(startSettings()), "refresh_frequency_key", "15")
        assertEquals("15", preferences.getString("refresh_frequency_key", null))
    }

    @Test
    fun changingTheThemeRecreatesTheMainScreenInTheNewTheme() {
        val main = startMain()
        val before = main.get()
        // The controller follows the main screen through its recreation, so get() returns the
        // current instance; a different instance with the Colorful theme shows the screen was
        // rebuilt.
        choose(open(startSettings(), "display_screen_key"), "theme_key", "0")
        idle()
        assertNotSame(before, main.get())
        assertEquals(R.style.Colorful, shadowOf(main.get()).callGetThemeResId())
    }

    @Test
    fun unitModeClockAndLayoutChangesReachTheMainScreen() {
        // Granted before the main screen starts, so pro-only values are accepted and the switch
        // button is shown.
        entitle("pro")
        val main = startMain().get()
        val settings = startSettings()
        val temperature = open(settings, "units_screen_key", "temperature_screen_key")
        choose(temperature, "units_temp_key", "1")
        // The main screen's unit helper already uses Fahrenheit, without a restart.
        assertEquals(context.getString(R.string.unit_temp_f), main.unitHelper.tempUnit)
        choose(temperature, "temperature_mode_key", "2")
        assertEquals(ViewMode.ApparentTemperatureOnly, main.temperatureViewMode)
        // Two levels deep, so two steps back.
        repeat(2) { back(settings) }

        tap(open(settings, "clock_screen_key"), "show_battery_percent_key")
        // Off by default, so one tap turns the battery percentage on.
        assertEquals(View.VISIBLE, visibility(main, R.id.battery_percent))
        back(settings)
        val forecasts = open(settings, "forecasts_screen_key")
        tap(forecasts, "layout_show_hourly_forecasts_key")
        tap(forecasts, "layout_show_daily_forecasts_key")
        // Both forecast lists are shown by default, so one tap on each hides it.
        assertEquals(View.GONE, visibility(main, R.id.hourly_forecasts_layout))
        assertEquals(View.GONE, visibility(main, R.id.daily_forecasts_layout))
        back(settings)
        // Radar and history exclude each other; the switch button (on by default with pro) can be hidden.
        val radar = open(settings, "radar_screen_key")
        tap(radar, "layout_show_radar_key")
        assertEquals(View.VISIBLE, visibility(main, R.id.radar_view))
        assertEquals(View.GONE, visibility(main, R.id.history_layout))
        assertEquals(View.VISIBLE, visibility(main, R.id.switch_history_radar_button))
        tap(radar, "layout_show_switch_button_key")
        assertEquals(View.GONE, visibility(main, R.id.switch_history_radar_button))
    }

    @Test
    fun nightOptionsReachTheMainScreen() {
        // Lets the app draw over other apps and schedule exact alarms, so turning the screen off
        // at night can set its wake alarm.
        ShadowSettings.setCanDrawOverlays(true)
        ShadowAlarmManager.setCanScheduleExactAlarms(true)
        val main = startMain()
        val display = open(startSettings(), "display_screen_key")
        // The night's end is picked in the time dialog.
        tap(display, "night_end_key")
        val dialog = dialog(display) as AlertDialog
        findTimePicker(dialog.window!!.decorView)!!.apply { hour = 7; minute = 15 }
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        idle()
        // 7 h 15 min is stored as minutes after midnight: 7 × 60 + 15 = 435.
        assertEquals(435, preferences.getInt("night_end_key", 0))
        assertEquals("07:15", display.findPreference<Preference>("night_end_key")!!.summary)
        // Screen off at night: once the main screen is in the background, an alarm wakes it at night's end.
        tap(display, "off_screen_at_night_key")
        // The alarm is set only once the main screen goes into the background.
        main.pause()
        val alarm = shadowOf(context.getSystemService(Context.ALARM_SERVICE) as AlarmManager).nextScheduledAlarm!!
        // The expected trigger is now plus the time until 07:15, which is 435 × 60 000 ms after
        // midnight; a minute of slack allows for the time between the two clock readings.
        val expected = System.currentTimeMillis() + DisplayHelper.getMillisUntil(Date(), 435 * 60_000L)
        assertTrue(Math.abs(alarm.triggerAtTime - expected) < 60_000)
    }

    /**
     * Searches the dialog's views depth first and returns the first TimePicker found, or null if
     * there is none.
     */
    private fun findTimePicker(view: View): TimePicker? = when (view) {
        is TimePicker -> view
        is ViewGroup -> (0 until view.childCount).firstNotNullOfOrNull { findTimePicker(view.getChildAt(it)) }
        else -> null
    }

    @Test
    fun resetHistoryEmptiesTheHistory() {
        startMain()
        val dao = HistoricalDataDb.create(context).historicalDataDao()
        // One row at the current time, so the history is not empty before the reset.
        dao.insert(HistoricalData(time = System.currentTimeMillis(), lat = 48.14, lon = 11.58, temperature = 21.0))
        val history = open(startSettings(), "history_screen_key")
        tap(history, "reset_history_key")
        // The main screen deletes on its IO dispatcher.
        for (i in 0 until 50) {
            if (dao.getData(0, Long.MAX_VALUE).isEmpty()) break
            Thread.sleep(100)
            idle()
        }
        assertTrue(dao.getData(0, Long.MAX_VALUE).isEmpty())
        // With the history gone, the reset entry is disabled.
        assertFalse(history.findPreference<Preference>("reset_history_key")!!.isEnabled)
    }
}
