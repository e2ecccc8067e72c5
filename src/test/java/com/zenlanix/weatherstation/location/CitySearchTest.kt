package com.zenlanix.weatherstation.location

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.provider.Settings
import android.view.inputmethod.EditorInfo
import android.widget.TextView
import androidx.preference.PreferenceManager
import com.zenlanix.weatherstation.MainActivity
import com.zenlanix.weatherstation.R
import com.zenlanix.weatherstation.helpers.CityHelper
import com.zenlanix.weatherstation.json.City
import com.zenlanix.weatherstation.upgrade.EntitlementsHelper
import com.revenuecat.purchases.Purchases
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
import stubserver.StubServer
import java.time.Duration

/**
 * The city search as the main screen opens it: typing, picking, the details lookup and cancel.
 */
@RunWith(RobolectricTestRunner::class)
class CitySearchTest {
    private lateinit var searchIntent: Intent

    @Before
    fun setUp() {
        // A device has a screen brightness; the main screen reads it.
        Settings.System.putInt(RuntimeEnvironment.getApplication().contentResolver, Settings.System.SCREEN_BRIGHTNESS, 128)
        StubServer.start()
        StubServer.failing = false
        StubServer.requests.clear()
        // The app starts unpaid.
        EntitlementsHelper.fetchEntitlements(RuntimeEnvironment.getApplication())
    }

    @Test
    fun typingThreeLettersListsTheMatchingPlaces() {
        val search = Robolectric.buildActivity(AutocompleteActivity::class.java).setup().get()
        val field = type(search, "new")

        val names = (0 until field.adapter.count).map { (field.adapter.getItem(it) as Suggestion).address.city }
        assertEquals(listOf("Newcastle upon Tyne", "New York"), names)
        val asked = StubServer.requests.single { it.path == "/api/GetSuggestions" }
        assertEquals("new", asked.params["text"])
        assertEquals("en", asked.params["lang"])
    }

    @Test
    fun fewerThanThreeLettersAskNothing() {
        val search = Robolectric.buildActivity(AutocompleteActivity::class.java).setup().get()
        val field = type(search, "Ne", expectResults = false)

        assertEquals(0, field.adapter.count)
        assertTrue(StubServer.requests.none { it.path == "/api/GetSuggestions" })
    }

    @Test
    fun pickingAPlaceWithCoordinatesSetsTheCityAndFetchesItsWeather() {
        val main = startMain(null)
        main.onClickEditCity(null)
        val search = openedSearch(main)
        val field = type(search, "Mun")
        field.showDropDown()
        field.listSelection = 0
        field.performCompletion()

        returnTo(main, search)
        assertEquals("Munich", main.findViewById<TextView>(R.id.city_country).text.toString())
        waitFor("weather of the picked place") {
            StubServer.requests.any { it.path.contains("Weather") && it.params.values.any { v -> v.startsWith("48.14") } }
        }
        assertTrue(StubServer.requests.none { it.path == "/api/GetLocationDetails" })
        val stored = CityHelper.getCity(PreferenceManager.getDefaultSharedPreferences(main))!!
        assertEquals("Munich", stored.name)
        assertTrue(stored.isManuallySet)
    }

    @Test
    fun pickingAPlaceWithoutCoordinatesLooksItsDetailsUpFirst() {
        val search = Robolectric.buildActivity(AutocompleteActivity::class.java).setup().get()
        val field = type(search, "Wien")
        assertNull((field.adapter.getItem(0) as Suggestion).latitude)
        // The search key takes the first suggestion.
        field.onEditorAction(EditorInfo.IME_ACTION_SEARCH)
        waitFor("details lookup") { search.isFinishing }

        val details = StubServer.requests.single { it.path == "/api/GetLocationDetails" }
        assertEquals("2761369", details.params["id"])
        assertEquals(Activity.RESULT_OK, shadowOf(search).resultCode)
        val city = LocationHelper(search).getResult(shadowOf(search).resultIntent)!!
        assertEquals("Vienna", city.name)
        assertEquals(48.21, city.location.latitude, 0.001)
        assertEquals(16.37, city.location.longitude, 0.001)
    }

    @Test
    fun aFailedDetailsLookupEndsTheSearchAsCancelled() {
        val search = Robolectric.buildActivity(AutocompleteActivity::class.java).setup().get()
        val field = type(search, "Wien")
        StubServer.failing = true
        field.onEditorAction(EditorInfo.IME_ACTION_SEARCH)
        waitFor("the failed lookup") { search.isFinishing }
        assertEquals(Activity.RESULT_CANCELED, shadowOf(search).resultCode)
    }

    @Test
    fun cancelLeavesTheCityAsItWas() {
        val main = startMain(City(null, "Berlin", "Germany", 52.52, 13.40, true))
        main.onClickEditCity(null)
        val search = openedSearch(main)
        type(search, "Mun")
        // A tap beside the field cancels.
        search.supportFragmentManager.fragments.single().requireView().performClick()
        shadowOf(Looper.getMainLooper()).idle()

        assertTrue(search.isFinishing)
        assertEquals(Activity.RESULT_CANCELED, shadowOf(search).resultCode)
        returnTo(main, search)
        assertEquals("Berlin", main.findViewById<TextView>(R.id.city_country).text.toString())
        assertEquals("Berlin", CityHelper.getCity(PreferenceManager.getDefaultSharedPreferences(main))!!.name)
    }

    @Test
    fun proUsersGetTheirRecentPlacesOfferedFirst() {
        Purchases.sharedInstance.grantEntitlement("pro")
        EntitlementsHelper.fetchEntitlements(RuntimeEnvironment.getApplication())
        val first = Robolectric.buildActivity(AutocompleteActivity::class.java).setup().get()
        type(first, "New").apply { listSelection = 1 }.performCompletion()
        assertTrue(first.isFinishing)

        val again = Robolectric.buildActivity(AutocompleteActivity::class.java).setup().get()
        val field = again.findViewById<AutocompleteTextView>(R.id.location_autocomplete)
        assertEquals("New York", (field.adapter.getItem(0) as Suggestion).address.city)
        type(again, "New")
        val names = (0 until field.adapter.count).map { (field.adapter.getItem(it) as Suggestion).address.city }
        assertEquals(listOf("New York", "Newcastle upon Tyne"), names)
    }

    private fun startMain(city: City?): MainActivity {
        if (city != null) {
            CityHelper.storeCity(PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()), city)
        }
        return Robolectric.buildActivity(MainActivity::class.java).setup().get()
    }

    private fun openedSearch(main: MainActivity): AutocompleteActivity {
        searchIntent = shadowOf(main).nextStartedActivityForResult.intent
        assertEquals(AutocompleteActivity::class.java.name, searchIntent.component!!.className)
        return Robolectric.buildActivity(AutocompleteActivity::class.java, searchIntent).setup().get()
    }

    /** Hands the search screen's result to the main screen, as the system does when the search closes. */
    private fun returnTo(main: MainActivity, search: AutocompleteActivity) {
        shadowOf(main).receiveResult(searchIntent, shadowOf(search).resultCode, shadowOf(search).resultIntent)
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** Types [text] into the search field and waits out the typing delay and the filtering. */
    private fun type(search: AutocompleteActivity, text: String, expectResults: Boolean = true): AutocompleteTextView {
        val field = search.findViewById<AutocompleteTextView>(R.id.location_autocomplete)
        field.requestFocus()
        field.setText(text)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(800))
        if (expectResults) waitFor("suggestions") { field.adapter.count > 0 }
        return field
    }

    private fun waitFor(what: String, done: () -> Boolean) {
        val end = System.currentTimeMillis() + 30_000
        while (!done()) {
            check(System.currentTimeMillis() < end) { "timed out waiting for $what" }
            Thread.sleep(20)
            shadowOf(Looper.getMainLooper()).idle()
        }
    }
}
