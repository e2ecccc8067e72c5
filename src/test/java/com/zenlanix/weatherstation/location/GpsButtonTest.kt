/*
 * Drives the main screen's GPS button under Robolectric and checks what follows from the device's
 * last known position. Each test grants the fine location permission or withholds it, and may
 * store a city in the default preferences before the activity is built. It may then plant a GPS
 * fix in the shadow location manager, clicks the button and runs the main looper. Weather requests
 * are counted from the requests StubServer records, which setUp clears. The shown city and the
 * latest toast are read back to judge the outcome.
 */
package com.zenlanix.weatherstation.location

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import android.provider.Settings
import android.view.View
import android.widget.TextView
import androidx.preference.PreferenceManager
import com.zenlanix.weatherstation.MainActivity
import com.zenlanix.weatherstation.R
import com.zenlanix.weatherstation.helpers.CityHelper
import com.zenlanix.weatherstation.json.City
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import stubserver.StubServer

/**
 * The GPS button of the main screen, through LocationHandler and the device's last known position.
 */
@RunWith(RobolectricTestRunner::class)
class GpsButtonTest {
    /**
     * The Robolectric application: its shadow grants permissions, and its preferences and location
     * service are the ones the activity reads.
     */
    private val app = RuntimeEnvironment.getApplication()
    /**
     * Stored as the known city before start, so the screen shows a city other than the one at the
     * planted fix.
     */
    private val berlin = City(null, "Berlin", "Germany", 52.52, 13.40, true)

    @Before
    fun setUp() {
        // A device has a screen brightness; the main screen reads it.
        Settings.System.putInt(RuntimeEnvironment.getApplication().contentResolver, Settings.System.SCREEN_BRIGHTNESS, 128)
        // Started before every test, with failing reset and requests cleared, so one test's
        // failure mode or recorded requests can't leak into the next.
        StubServer.start()
        StubServer.failing = false
        StubServer.requests.clear()
    }

    @Test
    fun withPermissionAndAPositionTheCityAndWeatherFollowIt() {
        // Granted before the activity is built, so the click can read the position.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        val main = startMain(berlin)
        // Planted after start, so only the click can pick the fix up; Berlin stays shown until
        // then.
        setLastKnown(48.14, 11.58)
        main.findViewById<View>(R.id.gps_button).performClick()

        // The fetch finishes off the main thread, so the test polls until the shown city changes.
        waitFor("the weather of the position") { cityShown(main) == "Munich" }
        // A weather request carrying the fix's latitude as a parameter value proves the fetch used
        // the fix, not Berlin's coordinates.
        assertTrue(weatherRequests().any { it.params.values.any { v -> v.startsWith("48.14") } })
        // The position toast formats both coordinates into the string resource, here 48.14 and
        // 11.58.
        assertEquals(main.getString(R.string.position).format(48.14, 11.58), ShadowToast.getTextOfLatestToast())

        // About 220 m further: nothing is asked again.
        val asked = weatherRequests().size
        val toasts = ShadowToast.shownToastCount()
        setLastKnown(48.142, 11.58)
        main.findViewById<View>(R.id.gps_button).performClick()
        // A fixed sleep and then an idle give any fetch started by this click time to run, so the
        // equal counts below mean none was started.
        Thread.sleep(300)
        shadowOf(Looper.getMainLooper()).idle()
        // Equal counts show the small move caused neither a new weather request nor a new position
        // toast.
        assertEquals(asked, weatherRequests().size)
        assertEquals(toasts, ShadowToast.shownToastCount())
        assertEquals("Munich", cityShown(main))
    }

    @Test
    fun withoutPermissionItAsksAndADenialWithNoPositionOpensTheSearch() {
        // No city stored: the main screen looks for the position by itself.
        val main = startMain(null)
        // With no city stored, the start alone asks for permission; the shadow keeps that last
        // request so its code and permissions can be replayed.
        val asked = shadowOf(main).lastRequestedPermission
        assertTrue(Manifest.permission.ACCESS_FINE_LOCATION in asked.requestedPermissions)

        // Replays a denial through the activity's own callback with the request's code.
        main.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
            intArrayOf(PackageManager.PERMISSION_DENIED))

        // Denied with no stored city: the failure toast shows and the city search is started for a
        // result.
        assertEquals(main.getString(R.string.gps_doesnt_work), ShadowToast.getTextOfLatestToast())
        assertEquals(AutocompleteActivity::class.java.name,
            shadowOf(main).nextStartedActivityForResult.intent.component!!.className)
    }

    @Test
    fun aMissingFixKeepsAKnownCityAndOpensNoSearch() {
        // Permission is granted but no last known location is planted, so the click finds no fix.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        val main = startMain(berlin)
        main.findViewById<View>(R.id.gps_button).performClick()
        shadowOf(Looper.getMainLooper()).idle()

        assertEquals(main.getString(R.string.gps_doesnt_work), ShadowToast.getTextOfLatestToast())
        // A known city means no search starts, unlike the denial test where no city was stored.
        assertNull(shadowOf(main).nextStartedActivityForResult)
        assertEquals("Berlin", cityShown(main))
    }

    private fun startMain(city: City?): MainActivity {
        // Written to the default preferences the activity reads at start; a null city leaves the
        // preferences untouched.
        if (city != null) CityHelper.storeCity(PreferenceManager.getDefaultSharedPreferences(app), city)
        // setup runs create, start, resume and visible, so the screen is fully shown when
        // returned.
        return Robolectric.buildActivity(MainActivity::class.java).setup().get()
    }

    private fun setLastKnown(lat: Double, lon: Double) {
        val position = Location(LocationManager.GPS_PROVIDER).apply {
            latitude = lat
            longitude = lon
            time = System.currentTimeMillis()
        }
        val locationManager = app.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        // Planted for the GPS provider only.
        shadowOf(locationManager).setLastKnownLocation(LocationManager.GPS_PROVIDER, position)
    }

    private fun cityShown(main: MainActivity) = main.findViewById<TextView>(R.id.city_country).text.toString()

    /**
     * Matches any recorded path containing Weather, case-sensitive.
     */
    private fun weatherRequests() = StubServer.requests.filter { it.path.contains("Weather") }

    /**
     * Polls done every 20 ms and runs the main looper between checks, so posted results reach the
     * views; it fails with the given text after 30 seconds.
     */
    private fun waitFor(what: String, done: () -> Boolean) {
        val end = System.currentTimeMillis() + 30_000
        while (!done()) {
            check(System.currentTimeMillis() < end) { "timed out waiting for $what" }
            Thread.sleep(20)
            shadowOf(Looper.getMainLooper()).idle()
        }
    }
}
