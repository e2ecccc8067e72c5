/*
 * Exercises the main screen as startAtPosition leaves it: location granted, a fix planted and the
 * weather model loaded. The tests then check what the views show and what taps open. Expected
 * values come from the activity's own model and helpers such as unitHelper and dateTimeHelper, so
 * the tests don't depend on what StubServer sends. Popups are read from the application shadow's
 * latest popup window. Started screens are taken one at a time from the activity shadow's next
 * started activity. Preferences are set and Pro is granted before the start wherever a feature
 * needs them.
 */
package com.zenlanix.weatherstation.main

import android.content.Intent
import android.graphics.drawable.LayerDrawable
import android.os.BatteryManager
import android.provider.AlarmClock
import android.view.View
import android.view.ViewGroup
import android.view.animation.Animation
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.github.mikephil.charting.charts.CombinedChart
import com.zenlanix.weatherstation.MainActivity
import com.zenlanix.weatherstation.R
import com.zenlanix.weatherstation.SettingsActivity
import com.zenlanix.weatherstation.adapters.DailyRecyclerViewHolder
import com.zenlanix.weatherstation.adapters.HourlyRecyclerViewHolder
import com.zenlanix.weatherstation.details.DetailsViewDaily
import com.zenlanix.weatherstation.details.DetailsViewHourly
import com.zenlanix.weatherstation.details.DetailsViewMain
import com.zenlanix.weatherstation.helpers.BillingHelper
import com.zenlanix.weatherstation.helpers.ColorHelper
import com.zenlanix.weatherstation.helpers.Helper
import com.zenlanix.weatherstation.main.MainTestSupport.app
import com.zenlanix.weatherstation.main.MainTestSupport.find
import com.zenlanix.weatherstation.main.MainTestSupport.grantPro
import com.zenlanix.weatherstation.main.MainTestSupport.idle
import com.zenlanix.weatherstation.main.MainTestSupport.model
import com.zenlanix.weatherstation.main.MainTestSupport.preferences
import com.zenlanix.weatherstation.main.MainTestSupport.startAtPosition
import com.zenlanix.weatherstation.main.MainTestSupport.waitFor
import com.zenlanix.weatherstation.main.MainTestSupport.weatherRequests
import com.zenlanix.weatherstation.map.RadarView
import com.zenlanix.weatherstation.upgrade.UpgradeActivity
import com.zenlanix.weatherstation.weatheritems.LayoutEditorActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast
import stubserver.StubServer

/** The main screen as a new user meets it, at the device's position. */
@RunWith(RobolectricTestRunner::class)
class MainScreenTest {

    @Before
    fun setUp() = MainTestSupport.setUpDevice()

    /**
     * Text of a TextView on the main screen as a plain string.
     */
    private fun text(main: MainActivity, id: Int) = main.findViewById<TextView>(id).text.toString()

    /**
     * Content view of the last popup window shown anywhere in the app; each tap below replaces it.
     */
    private fun popup() = shadowOf(app).latestPopupWindow.contentView

    /**
     * Sends a sticky battery broadcast on a scale of 100, so the level is the percent; because it
     * is sticky, a receiver registered later still gets it.
     */
    private fun battery(level: Int, status: Int) {
        app.sendStickyBroadcast(Intent(Intent.ACTION_BATTERY_CHANGED)
            .putExtra(BatteryManager.EXTRA_LEVEL, level).putExtra(BatteryManager.EXTRA_SCALE, 100)
            .putExtra(BatteryManager.EXTRA_STATUS, status))
        // Runs the looper so a running screen applies the new battery state.
        idle()
    }

    @Test
    fun thePositionsWeatherShowsWithClockItemsAndBattery() {
        grantPro()
        // Written before start, so the screen is built with them; hiding equal temperatures is
        // off, so both temperature views stay filled.
        preferences.edit().putString("temperature_mode_key", "3").putBoolean("hide_equal_temp_key", false)
            .putBoolean("show_seconds_key", true).putBoolean("small_seconds_key", true).apply()
        // Sent before start, so the sticky state is already there when the screen registers for
        // it.
        battery(45, BatteryManager.BATTERY_STATUS_DISCHARGING)
        val main = startAtPosition()
        // The model startAtPosition waited for; its values are the expected ones below.
        val model = model(main)!!

        assertEquals(model.cityName, text(main, R.id.city_country))
        // Apparent temperature primary: the apparent value large, the real one beside it.
        assertEquals(main.unitHelper.getTempString(model.apparentTemp!!), text(main, R.id.primary_temperature))
        assertEquals(main.unitHelper.getTempString(model.temp!!), text(main, R.id.secondary_temperature))
        assertEquals(Helper.capitalizeFirstLetter(model.description), text(main, R.id.weather_detail))
        // The weather icon is a layered drawable with at least one layer.
        assertTrue((main.findViewById<ImageView>(R.id.weather_icon).drawable as LayerDrawable).numberOfLayers > 0)
        assertTrue(main.findViewById<RecyclerView>(R.id.weather_hourly_list).adapter!!.itemCount > 0)
        // Every daily forecast of the model shows, while the hourly list only has to be non-empty.
        assertEquals(model.dailyForecasts.size, main.findViewById<RecyclerView>(R.id.weather_daily_list).adapter!!.itemCount)
        val items = main.findViewById<ViewGroup>(R.id.weather_items)
        // find walks the whole item tree; at least one item must be a shown, non-empty text view.
        assertTrue(find(items) { it is TextView && it.isShown && it.text.isNotEmpty() }.isNotEmpty())
        // The resource formatted with an empty value gives the text the shown label must start
        // with.
        assertTrue(text(main, R.id.last_update).startsWith(main.getString(R.string.last_update, "")))
        assertEquals(main.getString(R.string.powered_by_openweathermap), text(main, R.id.powered_by))

        // The clock: seconds in their own view, the moon phase of the weather.
        assertEquals(View.VISIBLE, main.findViewById<View>(R.id.seconds).visibility)
        // The seconds show as a colon followed by two digits.
        assertTrue(text(main, R.id.seconds).matches(Regex(":\\d\\d")))
        // The moon phase shows exactly when the model has one.
        assertEquals(if (model.moonPhase == null) View.GONE else View.VISIBLE, main.findViewById<View>(R.id.moon_phase).visibility)

        val batteryIcon = main.findViewById<ImageView>(R.id.battery)
        // The percent text and the icon's resource id are compared as one pair: 45 while
        // discharging gives 45% and the ic_battery_50 icon.
        assertEquals("45%" to R.drawable.ic_battery_50_24dp,
            text(main, R.id.battery_percent) to shadowOf(batteryIcon.drawable).createdFromResId)
        // The sticky broadcast reaches the running screen; charging at 95 switches to the full
        // charging icon.
        battery(95, BatteryManager.BATTERY_STATUS_CHARGING)
        assertEquals("95%" to R.drawable.ic_battery_charging_full_24dp,
            text(main, R.id.battery_percent) to shadowOf(batteryIcon.drawable).createdFromResId)
    }

    @Test
    fun swipeRefreshFetchesAgainAndAFailingServerMakesLastUpdateBlink() {
        val main = startAtPosition()
        // Requests so far, including the one from the start's fetch.
        val asked = weatherRequests().size
        main.onRefresh()
        // Waits for a new request and for please_wait to be gone, so this refresh has finished
        // before the server is made to fail.
        waitFor("a second fetch") { weatherRequests().size > asked && main.findViewById<View>(R.id.please_wait).visibility == View.GONE }

        // From here on StubServer fails every request.
        StubServer.failing = true
        main.onRefresh()
        waitFor("the failure toast") { ShadowToast.getTextOfLatestToast() == main.getString(R.string.backend_failure) }
        val lastUpdate = main.findViewById<TextView>(R.id.last_update)
        // The last update text now blinks endlessly, in the accent color.
        assertEquals(Animation.INFINITE, lastUpdate.animation.repeatCount)
        assertEquals(ColorHelper.getColorFromAttr(R.attr.colorTextAccent, main), lastUpdate.currentTextColor)
    }

    @Test
    fun tappingTheWeatherAndTheForecastIconsOpensTheirDetails() {
        val main = startAtPosition()
        val model = model(main)!!
        // Tapping the current temperature opens the main details popup.
        main.findViewById<View>(R.id.temperature_result).performClick()
        val current = popup() as DetailsViewMain
        assertTrue(current.findViewById<TextView>(R.id.details_temperature).text
            .startsWith(main.unitHelper.getTempString(model.temp!!, false)))
        assertEquals(Helper.capitalizeFirstLetter(model.description), current.findViewById<TextView>(R.id.details_description).text)

        val hourly = main.findViewById<RecyclerView>(R.id.weather_hourly_list)
            .findViewHolderForAdapterPosition(1) as HourlyRecyclerViewHolder
        hourly.weatherIcon.performClick()
        // The popup shows the row's own forecast time, formatted by the activity's helper.
        assertEquals(main.dateTimeHelper.getTimeStringWithMinutesEvtlWithDate(hourly.weatherObject!!.time),
            (popup() as DetailsViewHourly).findViewById<TextView>(R.id.details_time).text)

        val daily = main.findViewById<RecyclerView>(R.id.weather_daily_list)
            .findViewHolderForAdapterPosition(2) as DailyRecyclerViewHolder
        daily.weatherIcon.performClick()
        val details = popup() as DetailsViewDaily
        assertEquals(main.dateTimeHelper.getDateStringWithShortWeekDay(daily.weatherObject!!.time),
            details.findViewById<TextView>(R.id.details_time).text)
        // The daily details show the row's maximum temperature.
        assertEquals(main.unitHelper.getTempString(daily.weatherObject!!.maxTemp, false),
            details.findViewById<TextView>(R.id.details_max_temperature).text)
    }

    @Test
    fun graphButtonsStepTheHistoryTypesAndRadarButtonsSwitchAndZoom() {
        // The radar is a Pro feature.
        grantPro()
        // The radar and the switch button are both turned on before start.
        preferences.edit().putBoolean("layout_show_radar_key", true).putBoolean("layout_show_switch_button_key", true).apply()
        val main = startAtPosition()
        val graph = main.findViewById<CombinedChart>(R.id.graph)
        // find walks the whole window, and single fails unless exactly one image button has that
        // description.
        val lineButton = find(main.window.decorView) {
            it is ImageButton && it.contentDescription == main.getString(R.string.pref_title_history_type_line)
        }.single()
        // The stored line type before the click, to show that the click stores another one.
        val before = preferences.getString("history_type_line_key", null)
        // Label of the first line data set, or null while the graph has no data.
        val label = graph.data?.lineData?.dataSets?.firstOrNull()?.label
        lineButton.performClick()
        // The chart is refilled after the click, so the test waits until its first label changes.
        waitFor("the graph of the next type") { graph.data?.lineData?.dataSets?.firstOrNull()?.label != label }
        assertNotEquals(before, preferences.getString("history_type_line_key", null))

        // History and radar swap places; the zoom steps through the zoom values.
        assertTrue(main.findViewById<View>(R.id.zoom_in_radar_button).isShown)
        main.findViewById<View>(R.id.switch_history_radar_button).performClick()
        idle()
        // After the switch the history layout is gone and the radar takes its place.
        assertEquals(View.GONE, main.findViewById<View>(R.id.history_layout).visibility)
        assertEquals(View.VISIBLE, main.findViewById<View>(R.id.radar_view).visibility)
        // The allowed zoom values from the array resource, as integers in ascending order.
        val zooms = main.resources.getStringArray(R.array.pref_radar_zoom_list_values).map { it.toInt() }.sorted()
        val zoom = preferences.getString("radar_zoom_key", null)!!.toInt()
        main.findViewById<View>(R.id.zoom_in_radar_button).performClick()
        idle()
        // Zooming in stores the next larger allowed value; this needs the start value not to be
        // the largest, or the index runs past the end.
        assertEquals(zooms[zooms.indexOf(zoom) + 1].toString(), preferences.getString("radar_zoom_key", null))
        main.findViewById<View>(R.id.zoom_out_radar_button).performClick()
        idle()
        // Zooming out returns to the start value.
        assertEquals(zoom.toString(), preferences.getString("radar_zoom_key", null))

        main.findViewById<View>(R.id.radar_view).performClick()
        assertTrue(popup() is RadarView)
        // Tapping the radar opens it in a popup as wide as the screen.
        assertEquals(ViewGroup.LayoutParams.MATCH_PARENT, shadowOf(app).latestPopupWindow.width)
    }

    @Test
    fun clockOpensAlarmsOnlyWhenSetAndPoweredByOpensTheProvider() {
        val main = startAtPosition()
        main.findViewById<View>(R.id.textClock).performClick()
        // By default, tapping the clock starts nothing.
        assertNull(shadowOf(main).nextStartedActivity)
        preferences.edit().putBoolean("clock_settings_on_tap_key", true).apply()
        main.findViewById<View>(R.id.textClock).performClick()
        // Once the setting is on, a tap opens the alarm list.
        assertEquals(AlarmClock.ACTION_SHOW_ALARMS, shadowOf(main).nextStartedActivity.action)

        main.findViewById<View>(R.id.powered_by).performClick()
        val link = shadowOf(main).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, link.action)
        // The link starts with the attribution link resource and may carry more after it.
        assertTrue(link.dataString!!.startsWith(main.getString(R.string.owm_attribution_link)))
        // Nothing on the device opens links: an alert names the link.
        shadowOf(app).checkActivities(true)
        main.findViewById<View>(R.id.powered_by).performClick()
        // The alert's message contains the same link.
        assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).message.contains(link.dataString!!))
    }

    @Test
    fun upgradeSettingsAndEditButtonsOpenTheirScreens() {
        val main = startAtPosition()
        // Billing is supported here, so the upgrade button leads to the upgrade screen.
        BillingHelper.initialize(app) {}
        // Each button is clicked, and the next started screen is taken and matched to its class,
        // in this order.
        for ((id, screen) in listOf(R.id.upgrade_button to UpgradeActivity::class.java,
                R.id.settings_button to SettingsActivity::class.java,
                R.id.edit_weather_items_button to LayoutEditorActivity::class.java)) {
            main.findViewById<View>(id).performClick()
            assertEquals(screen.name, shadowOf(main).nextStartedActivity.component!!.className)
        }
    }
}
