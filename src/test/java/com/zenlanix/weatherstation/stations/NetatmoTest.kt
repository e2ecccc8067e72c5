/*
 * Tests the Netatmo sign-in end to end against a local stub server. `signIn` follows the real
 * path: it enables the source, taps Login, reads the sign-in page the app would open, follows that
 * page's link back into `LoginActivity` and waits for the station lists. The tests then check what
 * OK stores and how the main screen sends the token and station. They also check a token renewal,
 * and that a revoked access fails both on the main screen and in `NetatmoClient`. `setUp` resets
 * the server's failure flag and request log and stores Munich as the city. The tests depend on
 * that city, because the preselected station is the nearest one.
 */
package com.zenlanix.weatherstation.stations

import android.content.Intent
import android.net.Uri
import android.widget.Spinner
import android.widget.TextView
import android.provider.Settings
import androidx.preference.PreferenceManager
import com.google.android.material.R as MaterialR
import com.zenlanix.weatherstation.MainActivity
import com.zenlanix.weatherstation.R
import com.zenlanix.weatherstation.helpers.CityHelper
import com.zenlanix.weatherstation.json.City
import com.zenlanix.weatherstation.netatmo.LoginActivity
import com.zenlanix.weatherstation.netatmo.NetatmoClient
import com.zenlanix.weatherstation.netatmo.api.BaseType
import com.zenlanix.weatherstation.stations.StationsTestSupport.assertUsable
import com.zenlanix.weatherstation.stations.StationsTestSupport.idle
import com.zenlanix.weatherstation.stations.StationsTestSupport.waitFor
import io.ktor.client.plugins.ClientRequestException
import java.net.URL
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import stubserver.StationsApi
import stubserver.StubServer

/**
 * The Netatmo sign-in: the login screen, the sign-in page and its callback, and what the main
 * screen does with the chosen station.
 */
@RunWith(RobolectricTestRunner::class)
class NetatmoTest {
    /**
     * Each test reads and writes the application's default shared preferences, the same store the
     * app's screens use.
     */
    private val app = RuntimeEnvironment.getApplication()
    private val preferences = PreferenceManager.getDefaultSharedPreferences(app)

    @Before
    fun setUp() {
        // A device as a user has it: the main screen reads the brightness.
        Settings.System.putInt(app.contentResolver, Settings.System.SCREEN_BRIGHTNESS, 128)
        // The stub server answers both the weather and the sign-in requests. Clearing the request
        // log lets tests search it for only their own calls.
        StubServer.start()
        StubServer.failing = false
        StubServer.requests.clear()
        // Coordinates 48.14, 11.58 are what makes "Munich Garden" the nearest of the two stations.
        CityHelper.storeCity(preferences, City(null, "Munich", "Germany", 48.14, 11.58, true))
    }

    @Test
    fun loginAndCallbackFillTheListsWithTheNearestStationAndOkStoresTheChoice() {
        val screen = signIn()
        val station = screen.findViewById<Spinner>(R.id.station_names_drop_down)
        assertEquals(2, station.adapter.count)
        // The stub offers two stations, and the one nearest the stored city is preselected.
        assertEquals("Munich Garden", (station.selectedItem as BaseType).name)
        assertEquals(listOf("Indoor", "Bedroom"), names(screen, R.id.indoor_names_drop_down))
        assertEquals(listOf("Garden outdoor"), names(screen, R.id.outdoor_names_drop_down))
        // The chosen station has no wind module, so that list stays empty. Accordingly no rain id
        // is stored below.
        assertEquals(emptyList<String>(), names(screen, R.id.wind_names_drop_down))

        screen.findViewById<TextView>(R.id.netatmo_ok_btn).performClick()
        assertTrue(screen.isFinishing)
        assertTrue(preferences.getBoolean("pref_netatmo_enabled", false))
        assertEquals((station.selectedItem as BaseType).id, preferences.getString("pref_netatmo_station_id", null))
        assertEquals("Munich Garden", preferences.getString("pref_netatmo_station_name", null))
        assertEquals("Indoor", preferences.getString("pref_netatmo_indoor_name", null))
        assertEquals("Garden outdoor", preferences.getString("pref_netatmo_outdoor_name", null))
        assertNull(preferences.getString("pref_netatmo_rain_id", null))
        // The tokens from the callback exchange are kept, and the client reads them back from
        // preferences.
        assertTrue(NetatmoClient(app).isLoggedInAndValid())

        // Opened again, the screen shows the stored names instead of asking.
        val again = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        assertEquals(app.getString(R.string.netatmo_logged_in), text(again, R.id.netatmo_login_state))
        assertEquals("Munich Garden", text(again, R.id.netatmo_station_name))
    }

    @Test
    fun aCallbackWithAnotherStateFailsWithoutAskingForTokens() {
        preferences.edit().putString("netatmo_login_state", "saved").apply()
        // The callback's state differs from the stored one, so the callback counts as not started
        // by this app.
        val callback = Intent(Intent.ACTION_VIEW, Uri.parse("com.zenlanix.weatherstation://netatmo?state=other&code=c"))
        val screen = Robolectric.buildActivity(LoginActivity::class.java, callback).setup().get()
        waitFor("the failure") { text(screen, R.id.netatmo_login_state) == app.getString(R.string.netatmo_login_failed) }

        assertUsable(false, screen.findViewById(R.id.netatmo_ok_btn))
        // No request under /netatmo/ shows that the code was never exchanged for tokens.
        assertTrue(StubServer.requests.none { it.path.startsWith("/netatmo/") })
        assertFalse(NetatmoClient(app).isLoggedIn())
    }

    @Test
    fun theMainScreenUsesTheStationAndALaterFailureShowsTheLoginSnackbar() {
        signIn().findViewById<TextView>(R.id.netatmo_ok_btn).performClick()
        val client = NetatmoClient(app)
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // The attribution text switches to the variant that credits Netatmo only once station data
        // arrived.
        waitFor("the weather") { text(main, R.id.powered_by) == app.getString(R.string.powered_by_openweathermap_netatmo) }

        // The last weather request that carries a token shows what the main screen sent for the
        // stored login.
        val asked = StubServer.requests.last { it.params.containsKey("netatmoToken") }
        assertEquals(client.accessToken, asked.params["netatmoToken"])
        assertEquals(preferences.getString("pref_netatmo_station_id", null), asked.params["netatmoStationId"])
        assertNull(snackbar(main))

        // The user withdraws the app's access on the Netatmo side.
        StationsApi.netatmoRevoke()
        // After the revoke the refresh gets an auth failure, which the main screen turns into the
        // login snackbar.
        main.onRefresh()
        waitFor("the snackbar") { snackbar(main) == app.getString(R.string.netatmo_login_failed2) }

        // Its action starts a new sign-in.
        main.findViewById<TextView>(MaterialR.id.snackbar_action).performClick()
        // The snackbar action opens the authorize page again, which starts a fresh sign-in.
        assertTrue(shadowOf(main).nextStartedActivity.data.toString().startsWith("https://api.example/netatmo/oauth2/authorize"))
    }

    @Test
    fun anExpiredAccessTokenIsRenewedAndARefusedRenewalEndsTheLogin() {
        signIn().findViewById<TextView>(R.id.netatmo_ok_btn).performClick()
        val client = NetatmoClient(app)
        val first = client.accessToken
        // An expiry time of 0 lies in the past, so the next call must renew the token first.
        preferences.edit().putLong(NetatmoClient.KEY_EXPIRES_AT, 0).apply()
        // Succeeds only if the renewal succeeded, since the stub station answer has two devices.
        assertEquals(2, runBlocking { client.getStationInfo(48.14, 11.58) }.devices.size)
        assertNotEquals(first, client.accessToken)
        assertTrue(client.isLoggedInAndValid())

        StationsApi.netatmoRevoke()
        preferences.edit().putLong(NetatmoClient.KEY_EXPIRES_AT, 0).apply()
        // With the access revoked the renewal is refused, and the client's request throws instead
        // of returning.
        assertThrows(ClientRequestException::class.java) { runBlocking { client.getStationInfo(48.14, 11.58) } }
        // The refused renewal also removes the login, so isLoggedIn turns false.
        assertFalse(client.isLoggedIn())
    }

    /**
     * Goes through the sign-in as a user does: enables Netatmo, taps Login, allows access on the
     * sign-in page and comes back by its link. Gives the login screen with the lists filled.
     */
    private fun signIn(): LoginActivity {
        val start = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        start.findViewById<TextView>(R.id.netatmo_enabled).performClick()
        assertUsable(true, start.findViewById(R.id.netatmo_login_btn))
        start.findViewById<TextView>(R.id.netatmo_login_btn).performClick()
        // Login hands the sign-in to another activity and closes this screen.
        assertTrue(start.isFinishing)

        // The started intent's URI is the sign-in page. Its state must equal the one stored in
        // preferences, which the callback is later checked against.
        val signInPage = shadowOf(start).nextStartedActivity.data!!
        assertEquals(preferences.getString("netatmo_login_state", null), signInPage.getQueryParameter("state"))
        assertEquals("com.zenlanix.weatherstation://netatmo", signInPage.getQueryParameter("redirect_uri"))
        assertEquals(app.getString(R.string.client_id), signInPage.getQueryParameter("client_id"))
        // Fetches the stub's sign-in page as a browser would and takes its first link, the one for
        // allowing access.
        val page = URL(signInPage.toString()).readText()
        // The HTML encodes & in attributes as &amp;, which must be undone before the link is
        // parsed as a URI.
        val link = Regex("href=\"([^\"]+)\"").find(page)!!.groupValues[1].replace("&amp;", "&")

        // A new login screen opened by the link stands for the browser handing the callback back
        // to the app.
        val screen = Robolectric.buildActivity(LoginActivity::class.java, Intent(Intent.ACTION_VIEW, Uri.parse(link)))
            .setup().get()
        // The station lists are filled only after the token exchange and station request finish in
        // the background, so the check polls.
        waitFor("the station list") { screen.findViewById<Spinner>(R.id.indoor_names_drop_down).adapter != null }
        assertEquals(app.getString(R.string.netatmo_login_successful), text(screen, R.id.netatmo_login_state))
        assertUsable(true, screen.findViewById(R.id.netatmo_ok_btn))
        return screen
    }

    private fun names(screen: LoginActivity, spinnerId: Int): List<String> {
        val adapter = screen.findViewById<Spinner>(spinnerId).adapter
        // Each spinner's adapter holds the station or module objects, whose names are compared.
        return (0 until adapter.count).map { (adapter.getItem(it) as BaseType).name }
    }

    private fun text(activity: android.app.Activity, id: Int) = activity.findViewById<TextView>(id).text.toString()

    private fun snackbar(main: MainActivity): String? {
        // Pending main-thread work runs first so a snackbar that was posted is in the view tree.
        // Null means no snackbar view exists.
        idle()
        return main.findViewById<TextView>(MaterialR.id.snackbar_text)?.text?.toString()
    }
}
