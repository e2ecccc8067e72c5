/*
 * Pins down several small rules of the model helpers with fixed inputs: day or night from the
 * sun's position, the pressure tendency code and its arrow angle, and which hourly forecasts are
 * shown for an interval. It also covers the great-circle distance between two points and how
 * HandlerWithID tracks pending runnables by id. Each test feeds known values and asserts the exact
 * result, so the thresholds and boundaries below are the ones the helpers must keep.
 */
package com.zenlanix.weatherstation.model

import android.os.Looper
import com.zenlanix.weatherstation.helpers.ForecastHelper
import com.zenlanix.weatherstation.helpers.HandlerWithID
import com.zenlanix.weatherstation.helpers.PressureTendencyHelper
import com.zenlanix.weatherstation.json.Forecast
import com.zenlanix.weatherstation.location.DistanceHelper
import com.zenlanix.weatherstation.sunevent.SunriseSunset
import java.time.LocalDateTime
import java.time.ZoneId
import java.time.ZonedDateTime
import java.util.Date
import java.util.Locale
import java.util.concurrent.TimeUnit
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ModelRulesTest {
    /**
     * The text is read as a UTC wall-clock time, so the sun tests do not depend on the JVM's
     * default time zone.
     */
    private fun utc(text: String) = Date.from(ZonedDateTime.of(LocalDateTime.parse(text), ZoneId.of("UTC")).toInstant())

    @Test
    fun dayAndNightFromTheSunsPosition() {
        // Munich on the longest day: sunrise about 03:13 UTC (the sun 0.833° below the horizon),
        // sunset about 19:17 UTC
        assertFalse(SunriseSunset.isDay(utc("2024-06-21T03:08"), 48.14, 11.58))
        assertTrue(SunriseSunset.isDay(utc("2024-06-21T03:16"), 48.14, 11.58))
        assertTrue(SunriseSunset.isDay(utc("2024-06-21T11:00"), 48.14, 11.58))
        assertFalse(SunriseSunset.isDay(utc("2024-06-21T19:40"), 48.14, 11.58))
        // Tromsø at noon in the polar night; Sydney at its noon in winter
        assertFalse(SunriseSunset.isDay(utc("2024-12-21T11:00"), 69.65, 18.96))
        // Sydney is ten hours ahead of UTC in June, so 02:00 UTC is local noon and 14:00 UTC local
        // midnight.
        assertTrue(SunriseSunset.isDay(utc("2024-06-21T02:00"), -33.87, 151.21))
        assertFalse(SunriseSunset.isDay(utc("2024-06-21T14:00"), -33.87, 151.21))
    }

    @Test
    fun pressureTendencyCodesAndArrowDegrees() {
        val h = PressureTendencyHelper
        // The code depends on the second reading minus the first: ±0.4 stays steady, +0.5 already
        // counts as rising, +2.0 as rising fast, −1.9 as falling and −2.0 as falling fast; a
        // missing reading on either side gives no code.
        assertEquals(h.STEADY, h.getCodeFromPressure(1000.0, 1000.4))
        assertEquals(h.STEADY, h.getCodeFromPressure(1000.0, 999.6))
        assertEquals(h.RISING, h.getCodeFromPressure(1000.0, 1000.5))
        assertEquals(h.RISING_FAST, h.getCodeFromPressure(1000.0, 1002.0))
        assertEquals(h.FALLING, h.getCodeFromPressure(1000.0, 998.1))
        assertEquals(h.FALLING_FAST, h.getCodeFromPressure(1000.0, 998.0))
        assertNull(h.getCodeFromPressure(null, 1000.0))
        assertNull(h.getCodeFromPressure(1000.0, null))
        // The arrow turns from −90° for fast rising, through 0° for steady, to 90° for fast
        // falling; with no code it points as for steady.
        assertEquals(-90f, h.getDegree(h.RISING_FAST))
        assertEquals(-45f, h.getDegree(h.RISING))
        assertEquals(0f, h.getDegree(h.STEADY))
        assertEquals(45f, h.getDegree(h.FALLING))
        assertEquals(90f, h.getDegree(h.FALLING_FAST))
        assertEquals(0f, h.getDegree(null))
    }

    @Test
    fun hourlyForecastsFilteredByIntervalAndCurrentHour() {
        // The deprecated Date constructor counts years from 1900 and months from 0, so this is 21
        // June 13:00 in the default zone; the temperature 13 + i equals the hour of each entry,
        // which lets the assertions read hours.
        val start = Date(2024 - 1900, 5, 21, 13, 0).time
        val hourly = (0..10).map { Forecast(time = Date(start + it * 3_600_000L), temperature = 13.0 + it) } +
                Forecast(time = null, temperature = 0.0)
        val now = Date(2024 - 1900, 5, 21, 14, 20)
        fun hours(list: List<Forecast>) = list.map { it.temperature!!.toInt() }

        assertEquals(listOf(14, 17, 20, 23),
            hours(ForecastHelper.getFilteredHourlyForecasts(hourly, now, Locale.US, 3, true)))
        assertEquals(listOf(15, 18, 21),
            hours(ForecastHelper.getFilteredHourlyForecasts(hourly, now, Locale.US, 3, false)))
        assertEquals((15..23).toList(),
            hours(ForecastHelper.getFilteredHourlyForecasts(hourly, now, Locale.US, 1, false)))
        // three-hourly data with a two-hour interval: each next entry at least two hours later
        val threeHourly = hourly.filter { it.temperature!!.toInt() % 3 == 0 }
        assertEquals(listOf(15, 18, 21),
            hours(ForecastHelper.getFilteredHourlyForecasts(threeHourly, now, Locale.US, 2, true)))
    }

    @Test
    fun distanceBetweenKnownPlaces() {
        // Munich Marienplatz to Berlin Brandenburger Tor: about 504 km
        val metres = DistanceHelper.getDistance(48.1374, 11.5755, 52.5163, 13.3777)!!
        assertEquals(504_000.0, metres, 2_000.0)
        // Identical points give exactly zero, and a null for any coordinate gives null instead of
        // a distance.
        assertEquals(0.0, DistanceHelper.getDistance(1.0, 2.0, 1.0, 2.0)!!, 0.0)
        assertNull(DistanceHelper.getDistance(null, 11.5755, 52.5163, 13.3777))
        assertNull(DistanceHelper.getDistance(48.1374, 11.5755, 52.5163, null))
    }

    @Test
    fun handlerKnowsPendingRunnablesById() {
        val handler = HandlerWithID(Looper.getMainLooper())
        var runs = 0
        val runnable = Runnable { runs++ }
        handler.postDelayedWithID(7, runnable, 1000)
        assertTrue(handler.hasActiveRunnable(7))
        assertFalse(handler.hasActiveRunnable(8))
        shadowOf(Looper.getMainLooper()).idleFor(1, TimeUnit.SECONDS)
        assertEquals(1, runs)
        // Once the runnable has run after its 1000 ms delay, its id no longer counts as active.
        assertFalse(handler.hasActiveRunnable(7))
        handler.postDelayedWithID(7, runnable, 1000)
        // The Handler's own removeCallbacks also clears the id, so an id reports active only while
        // its runnable is still queued.
        handler.removeCallbacks(runnable)
        assertFalse(handler.hasActiveRunnable(7))
    }
}
