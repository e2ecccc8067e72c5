/*
 * Calls WeatherHelper.getWeather against StubServer and checks both the parsed WeatherInfo and the
 * last GetWeather request the server recorded. Each test builds a helper from a location, an
 * optional city id and flags, then runs getWeather inside runBlocking. Provider and station
 * choices reach the helper through default SharedPreferences, so each test commits them before
 * building the helper. tearDown clears the failing flag so that one test setting it does not make
 * the next test fail.
 */
package com.zenlanix.weatherstation.weather

import android.location.Location
import androidx.preference.PreferenceManager
import com.zenlanix.weatherstation.history.HistoricalDataManager
import com.zenlanix.weatherstation.history.database.HistoricalDataDb
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import stubserver.StationsApi
import stubserver.StubServer

/**
 * Fetching the weather from the backend stand-in, as the main screen and the widgets do.
 */
@RunWith(RobolectricTestRunner::class)
class WeatherHelperTest {
    private val context = RuntimeEnvironment.getApplication()
    private val prefs = PreferenceManager.getDefaultSharedPreferences(context)

    /**
     * The provider name is empty; only latitude and longitude are set.
     */
    private fun location(lat: Double, lon: Double) = Location("").apply { latitude = lat; longitude = lon }

    /**
     * Matches both /api/GetWeatherByCity and /api/GetWeatherByLocation. Kotlin's last throws
     * NoSuchElementException if no such request was made.
     */
    private fun lastRequest() = StubServer.requests.last { it.path.startsWith("/api/GetWeather") }

    @Before
    fun setUp() {
        StubServer.start()
    }

    @After
    fun tearDown() {
        StubServer.failing = false
    }

    @Test
    fun twoPlacesGetTheirOwnWeather() = runBlocking {
        // With true as the fourth argument both results carry a city name. In the provider test
        // below, where that argument is omitted, the name is null.
        val munich = WeatherHelper(context, location(48.14, 11.58), null, true).getWeather(true)
        val sydney = WeatherHelper(context, location(-33.87, 151.21), null, true).getWeather(true)

        assertEquals(listOf("Munich", "2867714"), listOf(munich.cityName, munich.cityId))
        assertEquals("Sydney", sydney.cityName)
        assertNotEquals(munich.temp, sydney.temp)
        // Expects 48 hourly and 7 daily forecasts. Each hourly Date, read as milliseconds, must
        // come after the weather's time, which is already a Long.
        assertEquals(listOf(48, 7), listOf(munich.hourlyForecasts.size, munich.dailyForecasts.size))
        assertTrue(munich.hourlyForecasts.all { it.time!!.time > munich.time!! && it.temperature != null })
    }

    @Test
    fun cityIdGivesTheCitysWeather() = runBlocking {
        // A known place is asked by its id alone; the position does not count.
        val london = WeatherHelper(context, location(0.0, 0.0), "2643743").getWeather(false)

        // The city id selects the ByCity path, and no latitude parameter is sent.
        assertEquals("/api/GetWeatherByCity", lastRequest().path)
        assertEquals("London", london.cityName)
        assertNull(lastRequest().params["lat"])
    }

    @Test
    fun providerChangeChangesWhatIsAsked() = runBlocking {
        // commit writes synchronously, so the helper built next reads provider "4", which is sent
        // as "weatherapi" and returns pm2_5. Provider "11" is sent as "noaa" and returns no pm2_5.
        prefs.edit().putString("weather_data_provider_key", "4").commit()
        val weatherApi = WeatherHelper(context, location(48.14, 11.58), null).getWeather(false)
        assertEquals("weatherapi", lastRequest().params["provider"])
        assertNotNull(weatherApi.pm2_5)

        prefs.edit().putString("weather_data_provider_key", "11").commit()
        val noaa = WeatherHelper(context, location(48.14, 11.58), null).getWeather(false)
        assertEquals("noaa", lastRequest().params["provider"])
        assertNull(noaa.pm2_5)
        // Without lookUpCity the backend only gives the city's id.
        assertEquals(listOf<String?>("2867714", null), listOf(noaa.cityId, noaa.cityName))
    }

    @Test
    fun serverErrorMakesGetWeatherThrow() {
        StubServer.failing = true
        // assertThrows takes a plain block, so the suspending call is wrapped in runBlocking
        // inside it.
        assertThrows(Exception::class.java) {
            runBlocking { WeatherHelper(context, location(48.14, 11.58), null).getWeather(true) }
        }
    }

    @Test
    fun enabledStationSourceIsMergedAndAWrongNetatmoTokenReported() = runBlocking {
        // Enabling WU with the API key from StationsApi adds the station id to the request. The
        // merged result then has solar radiation and no error message.
        prefs.edit().putBoolean("pref_wu_enabled", true).putString("pref_wu_apikey", StationsApi.WU_API_KEY)
            .putString("pref_wu_station_id", "IMUNIC42").commit()
        val withStation = WeatherHelper(context, location(48.14, 11.58), null).getWeather(true)
        assertEquals("IMUNIC42", lastRequest().params["wuStationId"])
        assertNotNull(withStation.solarRadiation)
        assertNull(withStation.errorMessage)

        // WU is turned off and Netatmo on with an access token of "wrong". The request carries the
        // indoor id but no WU key, and the result reports a failed Netatmo status and no indoor
        // temperature.
        prefs.edit().putBoolean("pref_wu_enabled", false).putBoolean("pref_netatmo_enabled", true)
            .putString("access_token", "wrong").putString("refresh_token", "r")
            .putString("pref_netatmo_indoor_id", "70:ee:50:00:00:01").commit()
        val netatmo = WeatherHelper(context, location(48.14, 11.58), null).getWeather(true)
        assertEquals("70:ee:50:00:00:01", lastRequest().params["netatmoIndoorId"])
        assertNull(lastRequest().params["wuApiKey"])
        assertFalse(netatmo.netatmoStatusOk)
        assertNull(netatmo.tempIn)
    }

    @Test
    fun missingHistoryIsAskedFor() = runBlocking {
        // A fresh database per test, closed at the end.
        val db = HistoricalDataDb.create(context)
        val here = location(48.14, 11.58)
        val history = HistoricalDataManager(db.historicalDataDao(), 6, 0, 1, here, 20_000.0)
        val weather = WeatherHelper(context, here, null, true, historicalData = history).getWeather(true)

        // Six hourly points are missing, so six hourly historical forecasts come back.
        assertEquals(6, weather.historicalForecasts!!.size)
        // The first historical forecast lines up with the first missing time stamp the manager
        // reported.
        assertEquals(history.timeStamps.first(), weather.historicalForecasts!!.first().time)
        db.close()
    }
}
