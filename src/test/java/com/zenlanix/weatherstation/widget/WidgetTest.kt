/*
 * Places widgets through the shadow AppWidgetManager at chosen sizes and configures them by
 * driving their config activities. Then it waits for the view the host holds to reach an expected
 * state. place makes the minimum and maximum size options equal. configure hands a city to the
 * activity through the search fragment's result key, taps the radio buttons and presses OK. asked
 * searches StubServer's request log for a request carrying a city's latitude and longitude; that
 * is how a test tells which city was fetched. Whether a view is shown is judged by walking its
 * parents, because a VISIBLE child can sit inside a hidden group.
 */
package com.zenlanix.weatherstation.widget

import android.app.Activity
import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.Intent
import android.graphics.drawable.GradientDrawable
import android.os.Bundle
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.RadioButton
import android.widget.TextView
import androidx.preference.PreferenceManager
import com.zenlanix.weatherstation.R
import com.zenlanix.weatherstation.helpers.CityHelper
import com.zenlanix.weatherstation.helpers.UnitHelper
import com.zenlanix.weatherstation.json.City
import com.zenlanix.weatherstation.json.Forecast
import com.zenlanix.weatherstation.json.WeatherInfo
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import stubserver.StubServer
import stubserver.WeatherApi
import java.util.Date

/**
 * Widgets as a user places and configures them: their city's weather, sized to the widget, the
 * refresh, a failed fetch, the daily columns.
 */
@RunWith(RobolectricTestRunner::class)
class WidgetTest {
    private val app = RuntimeEnvironment.getApplication()
    private val manager = AppWidgetManager.getInstance(app)

    @Before
    fun setUp() {
        setUpDevice()
        StubServer.start()
        StubServer.failing = false
        StubServer.requests.clear()
    }

    @Test
    fun eachUniversalWidgetShowsItsCitysWeatherSizedToIt() {
        // Each case gives a provider class, a size, a city, the number of hour columns expected,
        // and whether the city and the details are shown. For example, MinimalWidget at 110×40
        // shows none of them, while BigWidget at 360×300 shows 5 hours and the details.
        class Case(val type: Class<out AppWidgetProvider>, val width: Int, val height: Int, val city: City,
                   val hours: Int, val cityShown: Boolean, val detailsShown: Boolean)
        listOf(
            Case(MinimalWidget::class.java, 110, 40, City(null, "Lisbon", "PT", 38.72, -9.14), 0, false, false),
            Case(MiddleWidget::class.java, 250, 110, City(null, "Oslo", "NO", 59.91, 10.75), 0, true, false),
            Case(BigWidget::class.java, 360, 300, City(null, "Cairo", "EG", 30.04, 31.24), 5, true, true)
        ).forEach { case ->
            val id = place(case.type, case.width, case.height)
            configure(UniversalWidgetConfigActivity::class.java, id, case.city,
                R.id.transparency_radio_not_transparent, R.id.refresh_time_radio_upper_right)
            /**
             * The upper-right choice puts the refresh time at the top, so the test waits for that
             * view.
             */
            val view = waitForWidget(id) { it.shown(R.id.widget_last_updated_top) }

            /**
             * The widget's own city is the one that was fetched.
             */
            assertTrue(asked(case.city))
            assertEquals(case.city.name, view.text(R.id.widget_city_country))
            /**
             * The temperature must have replaced the placeholder degree string.
             */
            assertNotEquals(app.getString(R.string.dummy_degree), view.text(R.id.widget_primary_temperature))
            assertTrue(view.text(R.id.widget_weather_detail).isNotEmpty())
            assertEquals(case.cityShown, view.shown(R.id.widget_city_country))
            /**
             * Counts the visible views among hour1 to hour14.
             */
            assertEquals(case.hours, (1..14).count { view.shown(hourId(it)) })
            assertEquals(case.detailsShown, view.shown(R.id.widget_additional_info))
            // The opaque layout, with the refresh time at the top.
            assertEquals(backgroundColor(app.getDrawable(R.drawable.app_widget_background)), backgroundColor(view.background))
            assertFalse(view.shown(R.id.widget_last_updated_bottom))
        }
    }

    @Test
    fun refreshUpdatesTheWidgetAndAFailedFetchMarksTheRefreshTime() {
        // The transparent choice with the refresh time at the lower right leaves the widget with
        // no background at all.
        val id = place(MiddleWidget::class.java, 250, 110)
        configure(UniversalWidgetConfigActivity::class.java, id, City(null, "Oslo", "NO", 59.91, 10.75),
            R.id.transparency_radio_transparent, R.id.refresh_time_radio_lower_right)
        var view = waitForWidget(id) { it.shown(R.id.widget_last_updated_bottom) }
        assertNull(view.background)
        // After the main screen's next weather update the refresh time is the refresh button.
        WidgetHelper.updateAllWidgets(app)
        // The test waits until the bottom refresh icon has a click listener.
        view = waitForWidget(id) { it.findViewById<View>(R.id.widget_refresh_icon_bottom).hasOnClickListeners() }

        // The request count is recorded and the time text cleared, so the tap must send a new
        // request and fill the text again.
        val before = StubServer.requests.size
        view.findViewById<TextView>(R.id.widget_last_updated_bottom).text = ""
        view.findViewById<View>(R.id.widget_refresh_icon_bottom).performClick()
        view = waitForWidget(id) { StubServer.requests.size > before && it.text(R.id.widget_last_updated_bottom).isNotEmpty() }
        val time = view.text(R.id.widget_last_updated_bottom)

        // A failed fetch only updates the widget partly: the host applies the views onto what it shows.
        StubServer.failing = true
        // Called directly while the server fails. The returned views are reapplied onto the held
        // view every round until the refresh time turns the accent colour, and the old time text
        // must stay.
        val views = UniversalWidget.updateAppWidget(app, manager, id)
        val refreshTime = view.findViewById<TextView>(R.id.widget_last_updated_bottom)
        assertNotEquals(app.getColor(R.color.colorTextAccent), refreshTime.currentTextColor)
        waitFor { views.reapply(app, view); refreshTime.currentTextColor == app.getColor(R.color.colorTextAccent) }
        assertEquals(time, refreshTime.text.toString())
    }

    @Test
    fun aForecastWithoutATimeLeavesTheRestOfTheWidgetFilled() {
        // One hour in milliseconds.
        val hour = 3_600_000L
        val now = System.currentTimeMillis()
        // The first hourly forecast has no time; the six after it are one hour apart.
        val weather = WeatherInfo(time = now, description = "rain", temp = 10.0, pressure = 1010.0, humidity = 80,
            windSpeed = 3.0, windDeg = 90.0, hourlyForecasts = listOf(Forecast(temperature = 9.0)) +
                (1..6).map { Forecast(time = Date(now + it * hour), temperature = 10.0, pressure = 1013.0) })
        // Replaces the location route with this JSON. The finally block registers WeatherApi again
        // so later tests get the usual answers.
        StubServer.route("/api/GetWeatherByLocation") { StubServer.json(Json.encodeToString(weather)) }
        try {
            val id = place(BigWidget::class.java, 360, 300)
            configure(UniversalWidgetConfigActivity::class.java, id, City(null, "Cairo", "EG", 30.04, 31.24),
                R.id.transparency_radio_not_transparent, R.id.refresh_time_radio_upper_right)
            val view = waitForWidget(id) { it.shown(R.id.widget_last_updated_top) }
            assertTrue(view.shown(R.id.widget_additional_info))
            // Pressure is shown as UnitHelper formats the current 1010.0, not the forecasts'
            // 1013.0.
            assertEquals(UnitHelper(app).getPressureString(1010.0), view.text(R.id.widget_pressure_result))
        } finally {
            WeatherApi.register(StubServer)
        }
    }

    @Test
    fun dailyWidgetShowsOneColumnPer72UnitsOfWidth() {
        // One column per 72 units, rounded down: 300 / 72 ≈ 4.17 gives 4 columns, and 150 / 72 ≈
        // 2.08 gives 2.
        mapOf(300 to 4, 150 to 2).forEach { (width, columns) ->
            val id = place(DailyForecastWidget::class.java, width, 110)
            configure(DailyForecastWidgetConfigActivity::class.java, id, City(null, "Quito", "EC", -0.18, -78.47),
                R.id.transparency_radio_semi_transparent, R.id.refresh_time_radio_upper_right)
            val view = waitForWidget(id) { it.shown(R.id.widget_last_updated_top) }

            // The visible columns must be day1 up to dayN, with none after.
            val shown = (1..14).filter { view.shown(dayId(it)) }
            assertEquals((1..columns).toList(), shown)
            assertTrue(view.text(timeId(1)).isNotEmpty() && view.text(temperatureId(1)).contains("..."))
            // The semi-transparent choice gives the inner-view background.
            assertEquals(backgroundColor(app.getDrawable(R.drawable.app_widget_inner_view_background)), backgroundColor(view.background))
        }
    }

    @Test
    fun layoutFollowsTheTransparencyAndNoCityLeavesTheWidgetBare() {
        val prefs = PreferenceManager.getDefaultSharedPreferences(app)
        val id = place(BigWidget::class.java, 360, 300)
        // Cleared after placing, so only requests from the updates below count.
        StubServer.requests.clear()
        // Levels 0, 1 and 2 pick the transparent, semi-transparent and opaque layouts. Level 7,
        // outside that range, gets the semi-transparent layout, as level 1 does.
        mapOf(0 to R.layout.widget_universal_transparent, 1 to R.layout.widget_universal_semi_transparent,
            2 to R.layout.widget_universal_not_transparent, 7 to R.layout.widget_universal_semi_transparent
        ).forEach { (level, layout) ->
            prefs.edit().putInt("widget_transparency$id", level).apply()
            assertEquals(layout, UniversalWidget.updateAppWidget(app, manager, id).layoutId)
        }
        // With neither the widget nor the app holding a city, these updates send no request.
        repeat(20) { idle() }
        assertTrue(StubServer.requests.isEmpty())
        // Without its own city a widget shows the app's.
        val city = City(null, "Lima", "PE", -12.05, -77.04)
        // Stored without a widget key, this city becomes the app's city.
        CityHelper.storeCity(prefs, city)
        UniversalWidget.updateAppWidget(app, manager, id)
        waitFor { asked(city) }
    }

    @Test
    fun windArrowsPointByTheAngle() {
        // 0 and 360 give the same arrow, and 135 points south-east. The reverse arrow for 0 points
        // south and for 225 north-east.
        assertEquals(R.drawable.arrow, getArrow(0))
        assertEquals(R.drawable.arrow, getArrow(360))
        assertEquals(R.drawable.arrow_se, getArrow(135))
        assertEquals(R.drawable.ic_round_arrow_w, getRoundArrow(270))
        assertEquals(R.drawable.arrow_s, getReverseArrow(0))
        assertEquals(R.drawable.arrow_ne, getReverseArrow(225))
    }

    /**
     * Min and max are set to the same width and height, so any size rule sees one size.
     */
    private fun place(type: Class<out AppWidgetProvider>, width: Int, height: Int): Int {
        val id = shadowOf(manager).createWidget(type, R.layout.widget_universal_semi_transparent)
        manager.updateAppWidgetOptions(id, Bundle().apply {
            putInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH, width)
            putInt(AppWidgetManager.OPTION_APPWIDGET_MAX_WIDTH, width)
            putInt(AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT, height)
            putInt(AppWidgetManager.OPTION_APPWIDGET_MAX_HEIGHT, height)
        })
        return id
    }

    /**
     * The config activity must show the handed-over city's name, and pressing OK must set
     * RESULT_OK.
     */
    private fun configure(type: Class<out AbstractWidgetConfigActivity>, id: Int, city: City, transparency: Int, refreshTime: Int) {
        val intent = Intent(app, type).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id)
        val config = Robolectric.buildActivity(type, intent).setup().get()
        // What the search fragment hands over when a place is picked.
        config.supportFragmentManager.setFragmentResult("autocomplete_fragment_request_key",
            Bundle().also { CityHelper.storeCity(it, city) })
        assertEquals(city.name, config.findViewById<TextView>(R.id.current_location).text.toString())
        config.findViewById<RadioButton>(transparency).performClick()
        config.findViewById<RadioButton>(refreshTime).performClick()
        config.findViewById<Button>(R.id.button_ok).performClick()
        assertEquals(Activity.RESULT_OK, shadowOf(config).resultCode)
    }

    /**
     * Parameters are compared as parsed doubles. Lisbon matches a request whose values parse to
     * 38.72 and -9.14, whatever the parameter names.
     */
    private fun asked(city: City) = StubServer.requests.any { request ->
        request.params.values.any { it.toDoubleOrNull() == city.lat } && request.params.values.any { it.toDoubleOrNull() == city.lon }
    }

    /**
     * Looks the view up again once the condition holds and returns that view.
     */
    private fun waitForWidget(id: Int, condition: (View) -> Boolean): View {
        waitFor { condition(shadowOf(manager).getViewFor(id)) }
        return shadowOf(manager).getViewFor(id)
    }

    private fun waitFor(condition: () -> Boolean) {
        repeat(400) {
            idle()
            if (condition()) return
            Thread.sleep(25)
        }
        fail("timed out")
    }

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    private fun View.text(id: Int) = findViewById<TextView>(id).text.toString()

    /** Visible on screen: it and every parent up to the widget. */
    private fun View.shown(id: Int): Boolean {
        var view: View? = findViewById(id)
        while (view != null && view !== this) {
            if (view.visibility != View.VISIBLE) return false
            view = view.parent as? ViewGroup
        }
        // False when the id is not found, or when the walk runs off the tree without reaching this
        // view.
        return view === this
    }

    /**
     * Compares the shape's fill as its default colour.
     */
    private fun backgroundColor(drawable: android.graphics.drawable.Drawable?) = (drawable as GradientDrawable).color?.defaultColor

    /**
     * Looks ids up by name through reflection, for example "hour3" gives R.id.hour3, so loops over
     * 1 to 14 need no table.
     */
    private fun hourId(i: Int) = R.id::class.java.getField("hour$i").getInt(null)
    private fun dayId(i: Int) = R.id::class.java.getField("day$i").getInt(null)
    private fun timeId(i: Int) = R.id::class.java.getField("time$i").getInt(null)
    private fun temperatureId(i: Int) = R.id::class.java.getField("temperature$i").getInt(null)
}
