/*
 * Shared setup for the main screen tests: each test class calls setUpDevice before every test. A
 * screen is then started either fresh at a planted GPS position with startAtPosition, or restored
 * from a saved state carrying a prepared weather model with restoreWith. Both build the activity
 * fully through Robolectric's setup and then run the main looper, so the views show the result
 * before a test reads them. model reads the activity's private weatherModel field by reflection.
 * waitFor and idle move the main looper on in small time steps while background work finishes.
 */
package com.zenlanix.weatherstation.main

import android.Manifest
import android.content.Context
import android.location.Location
import android.location.LocationManager
import android.os.Bundle
import android.os.Looper
import android.provider.Settings
import android.view.View
import android.view.ViewGroup
import androidx.preference.PreferenceManager
import com.revenuecat.purchases.Purchases
import com.zenlanix.weatherstation.MainActivity
import com.zenlanix.weatherstation.helpers.CityHelper
import com.zenlanix.weatherstation.json.City
import com.zenlanix.weatherstation.json.WeatherInfo
import com.zenlanix.weatherstation.upgrade.EntitlementsHelper
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import stubserver.StubServer
import java.time.Duration
import java.util.Date

/** Starts the main screen as a user would and reads what it shows. */
object MainTestSupport {
    /**
     * Getters, so each access returns the current test's application and its default preferences.
     */
    val app get() = RuntimeEnvironment.getApplication()
    val preferences get() = PreferenceManager.getDefaultSharedPreferences(app)

    /** A device as a user has it (the brightness is set), with the stand-in server answering. */
    fun setUpDevice() {
        Settings.System.putInt(app.contentResolver, Settings.System.SCREEN_BRIGHTNESS, 128)
        StubServer.start()
        StubServer.failing = false
        StubServer.requests.clear()
        // The app starts unpaid; entitlements a test granted before stay with that test.
        EntitlementsHelper.fetchEntitlements(app)
    }

    fun grantPro() {
        // Grants on the shared Purchases instance, then fetches again so EntitlementsHelper sees
        // Pro; call it before starting a screen that needs Pro.
        Purchases.sharedInstance.grantEntitlement("pro")
        EntitlementsHelper.fetchEntitlements(app)
    }

    /** The device is at [lat], [lon] and the app may read it; no city is stored. */
    fun startAtPosition(lat: Double = 48.14, lon: Double = 11.58): MainActivity {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        val position = Location(LocationManager.GPS_PROVIDER).apply {
            latitude = lat
            longitude = lon
            time = System.currentTimeMillis()
        }
        val locationManager = app.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        shadowOf(locationManager).setLastKnownLocation(LocationManager.GPS_PROVIDER, position)
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // Returns only once the fetch has set the model, and fails after 15 seconds.
        waitFor("the weather") { model(main) != null }
        return main
    }

    /** Comes back from a recreation with [model] fetched at [lastUpdate] and no update flagged. */
    fun restoreWith(model: WeatherInfo, lastUpdate: Date = Date()): MainActivity {
        // Cleared so the restore alone triggers no fetch; a fetch then follows only if lastUpdate
        // is old enough.
        preferences.edit().putBoolean(MainActivity.BUNDLE_KEY_IS_UPDATE_REQUIRED, false).apply()
        val state = Bundle()
        // The city goes into the bundle, not the preferences, so it comes back as part of the
        // restored state.
        CityHelper.storeCity(state, City("1", "Testville", "DE", 48.14, 11.58, true))
        state.putParcelable("weatherModel", model)
        // lastUpdateTime decides whether the restored weather is already due for a fetch, as in
        // the 31 minute case.
        state.putLong("lastUpdateTime", lastUpdate.time)
        // setup with a bundle passes it as the saved instance state through create and restore.
        val main = Robolectric.buildActivity(MainActivity::class.java).setup(state).get()
        idle()
        return main
    }

    fun model(main: MainActivity): WeatherInfo? =
        MainActivity::class.java.getDeclaredField("weatherModel").apply { isAccessible = true }.get(main) as WeatherInfo?

    fun weatherRequests() = StubServer.requests.filter { it.path.contains("GetWeather") }

    fun idle() {
        // Three 50 ms steps of the main looper's clock, so work posted by work that ran in an
        // earlier step runs too.
        repeat(3) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50)) }
    }

    fun waitFor(what: String, done: () -> Boolean) {
        val end = System.currentTimeMillis() + 15_000
        while (!done()) {
            check(System.currentTimeMillis() < end) { "timed out waiting for $what" }
            Thread.sleep(20)
            // Moves the looper clock on 20 ms each round, so delayed posts also run.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
        }
        // A final idle runs whatever the results that ended the wait posted.
        idle()
    }

    /** The views under [root] that [match]. */
    fun find(root: View, match: (View) -> Boolean): List<View> = listOf(root).filter(match) +
        if (root is ViewGroup) (0 until root.childCount).flatMap { find(root.getChildAt(it), match) } else emptyList()
}
