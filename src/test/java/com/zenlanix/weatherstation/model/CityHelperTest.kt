/*
 * Checks how CityHelper keeps a City in a Bundle and in the default SharedPreferences, and how
 * updateCity builds or completes a city from a position and a WeatherInfo and then stores it. It
 * also checks that WeatherInfo survives both a parcel and a JSON decode. The Robolectric runner
 * supplies real Android Bundle, Parcel and preference implementations, so each round trip runs
 * through the platform code the app itself uses.
 */
package com.zenlanix.weatherstation.model

import android.location.Location
import android.os.Bundle
import android.os.Parcel
import androidx.preference.PreferenceManager
import com.zenlanix.weatherstation.helpers.CityHelper
import com.zenlanix.weatherstation.json.City
import com.zenlanix.weatherstation.json.Forecast
import com.zenlanix.weatherstation.json.WeatherInfo
import java.util.Date
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class CityHelperTest {
    private val context = RuntimeEnvironment.getApplication()
    private val preferences = PreferenceManager.getDefaultSharedPreferences(context)
    /**
     * The fixture every test compares against; its restoredFromBundle stays false, which
     * cityKeptInBundleIsMarkedRestored relies on.
     */
    private val munich = City("2867714", "Munich", "DE", 48.14, 11.58, true)

    // A bundle as it comes back after the activity was recreated: written to a parcel and read.
    private fun throughParcel(bundle: Bundle): Bundle {
        val parcel = Parcel.obtain()
        parcel.writeBundle(bundle)
        // Writing leaves the position at the end of the data; without rewinding to 0, readBundle
        // would read nothing that was written.
        parcel.setDataPosition(0)
        // The class loader lets the parcelable City and WeatherInfo classes be resolved while
        // unparcelling; the parcel is recycled only after the bundle has been read.
        return parcel.readBundle(javaClass.classLoader)!!.also { parcel.recycle() }
    }

    @Test
    fun cityKeptInBundleIsMarkedRestored() {
        val bundle = Bundle()
        CityHelper.storeCity(bundle, munich)
        val city = CityHelper.getCity(throughParcel(bundle))!!
        // Equality holds although the flags differ, so restoredFromBundle does not take part in
        // equals; the flag is set on the copy read back, never on the stored object.
        assertEquals(munich, city)
        assertTrue(city.restoredFromBundle)
        assertFalse(munich.restoredFromBundle)
        assertEquals(48.14, city.location.latitude, 0.0)
        // A bundle without a stored city gives null rather than throwing.
        assertNull(CityHelper.getCity(Bundle()))
    }

    @Test
    fun appCityAndWidgetCityAreStoredApart() {
        val widgetCity = City(null, "Berlin", "DE", 52.52, 13.40, true)
        CityHelper.storeCity(preferences, munich)
        // The "7" suffix keeps this city under its own key, so it neither overwrites the app's
        // city nor is returned as it; an unused suffix such as "8" finds nothing.
        CityHelper.storeCity(preferences, widgetCity, "7")
        assertEquals(munich, CityHelper.getCity(preferences))
        assertEquals(widgetCity, CityHelper.getCity(preferences, "7"))
        assertNull(CityHelper.getCity(preferences, "8"))
        assertFalse(CityHelper.getCity(preferences)!!.restoredFromBundle)
    }

    @Test
    fun updateCityBuildsGpsCityOrTakesProviderId() {
        val position = Location("").apply { latitude = 47.0; longitude = 8.0 }
        val weather = WeatherInfo(cityId = "42", cityName = "Lucerne", country = "CH")
        // With no current city, the result takes id, name and country from the weather and the
        // coordinates 47.0 and 8.0 from the position, with the last flag false, and becomes the
        // stored app city.
        val built = CityHelper.updateCity(context, null, position, weather)
        assertEquals(City("42", "Lucerne", "CH", 47.0, 8.0, false), built)
        assertEquals(built, CityHelper.getCity(preferences))

        // A manually set city whose id was dropped gets the weather's id and keeps its name.
        val chosen = City(null, "Munich", "DE", 48.14, 11.58, true)
        val updated = CityHelper.updateCity(context, chosen, chosen.location, weather)
        assertEquals("42", updated.id)
        assertEquals("Munich", updated.name)
        assertEquals("42", CityHelper.getCity(preferences)!!.id)
    }

    @Test
    fun weatherInfoSurvivesParcelAndJsonWithUnknownKeys() {
        val info = WeatherInfo(
            temp = 21.5, pressureTendencyCode = 1, time = 1_700_000_000_000,
            hourlyForecasts = listOf(Forecast(time = Date(1_700_003_600_000), temperature = 20.0))
        )
        val bundle = Bundle().apply { putParcelable("weatherModel", info) }
        @Suppress("DEPRECATION")
        val restored = throughParcel(bundle).getParcelable<WeatherInfo>("weatherModel")
        assertEquals(info, restored)

        val json = """{"temp":3.5,"somethingNew":1,"hourlyForecasts":[{"time":1700003600000,"pressure":1000.5}]}"""
        // The shared decoder must ignore the unknown key somethingNew, since kotlinx.serialization
        // throws on unknown keys by default; the number for time decodes into a Date, and keys
        // absent from the JSON take their defaults.
        val decoded = com.zenlanix.weatherstation.helpers.RequestHelper.json.decodeFromString(WeatherInfo.serializer(), json)
        assertEquals(Date(1_700_003_600_000), decoded.hourlyForecasts[0].time)
        assertTrue(decoded.netatmoStatusOk)
        assertNull(decoded.historicalForecasts)
    }
}
