/*
 * Builds one GET request per call to the backend's weather endpoint and decodes the JSON answer
 * into WeatherInfo. getWeather first gathers station parameters, which may renew the Netatmo
 * token. It then adds city or position, provider, language, refresh flag and the history range
 * from the history manager, all as query parameters. Every instance shares one JSON client held in
 * the companion object.
 */
package com.zenlanix.weatherstation.weather

import android.content.Context
import android.content.SharedPreferences
import android.location.Location
import androidx.preference.PreferenceManager
import com.zenlanix.weatherstation.R
import com.zenlanix.weatherstation.helpers.DateTimeHelper
import com.zenlanix.weatherstation.helpers.Helper
import com.zenlanix.weatherstation.helpers.PreferencesHelper
import com.zenlanix.weatherstation.helpers.RequestHelper
import com.zenlanix.weatherstation.helpers.UnitHelper
import com.zenlanix.weatherstation.history.HistoricalDataManager
import com.zenlanix.weatherstation.history.database.HistoricalDataDb
import com.zenlanix.weatherstation.json.WeatherInfo
import com.zenlanix.weatherstation.netatmo.NetatmoClient
import io.ktor.client.call.body
import io.ktor.client.plugins.ResponseException
import io.ktor.client.request.get
import io.ktor.client.request.parameter
import io.ktor.client.statement.HttpResponse
import io.ktor.http.HttpStatusCode
import java.util.Locale

/**
 * Fetches the current weather with its hourly, daily and historical forecasts from the backend:
 * for the city's id when it is known, otherwise for the position. The request names the provider
 * chosen in the settings, the language and the enabled station source (Netatmo, Wunderground or
 * WeatherFlow), whose readings the backend merges into the answer.
 *
 * @param lookUpCity the place is new: the backend names the city at the position.
 * @param historicalData the history of the graph: the backend is asked for historical forecasts
 * of the past points that have no stored value. The widgets pass none and ask for no history.
 * @param historicalDataDb the screen's history store, which is read through [historicalData].
 */
class WeatherHelper(
    private val context: Context,
    private val location: Location,
    private val cityId: String?,
    private val lookUpCity: Boolean = false,
    val dateTimeHelper: DateTimeHelper = DateTimeHelper(context),
    val unitHelper: UnitHelper = UnitHelper(context),
    val historicalDataDb: HistoricalDataDb? = null,
    private val netatmoClient: NetatmoClient = NetatmoClient(context),
    private val historicalData: HistoricalDataManager? = null
) {
    /**
     * Throws when the backend cannot be reached or answers with another status than OK. With
     * [force] the backend fetches anew from the provider instead of answering from its cache.
     */
    suspend fun getWeather(force: Boolean): WeatherInfo {
        val preferences = PreferenceManager.getDefaultSharedPreferences(context)
        // A known cityId switches both the endpoint and the parameters; the position is then not
        // sent.
        val url = if (cityId != null) context.getString(R.string.weather_by_city_url)
            else context.getString(R.string.weather_by_location_url)

        // Gathered before the request block because it suspends, and the ktor request builder
        // block is not a suspending lambda.
        val stationParameters = getStationParameters(preferences)
        val response: HttpResponse = jsonHttpClient.get(url) {
            if (cityId != null) {
                parameter("cityId", cityId)
            } else {
                // Locale.US keeps a dot as the decimal separator whatever the device locale.
                parameter("lat", String.format(Locale.US, "%.4f", location.latitude))
                // Four decimals: e.g. 13.404954 is sent as "13.4050".
                parameter("lon", String.format(Locale.US, "%.4f", location.longitude))
            }
            // Booleans are sent as text, "true" or "false".
            parameter("lookUpCity", lookUpCity)
            // The provider setting is read as an int, default 0, and handed to
            // Helper.resolveApiType.
            parameter("provider", Helper.resolveApiType(
                PreferencesHelper.getIntAsStringOrSetDefault(preferences, "weather_data_provider_key", 0)))
            // Only the language part of the locale: e.g. "de" for German in Austria.
            parameter("lang", Helper.getLocale(context).language)
            parameter("refresh", force)
            // Parameters without a value are left out.
            (getHistoryParameters() + stationParameters).forEach { (key, value) -> parameter(key, value) }
        }

        // A non-OK status throws, and the caller keeps its last weather.
        if (response.status != HttpStatusCode.OK) {
            // The body is read as text only for the exception message.
            throw ResponseException(response,
                "Invalid response: Status: ${response.status}, Content: ${response.body<String>()}")
        }
        // Decoded by the shared client's JSON support into the declared return type.
        return response.body()
    }

    /**
     * The range from the oldest to the newest past point without a stored value, in UTC.
     */
    private fun getHistoryParameters(): Map<String, String> {
        // Widgets make no history manager, so no history range is sent; the same holds when no
        // point is missing.
        val missing = historicalData?.missingDataPoints ?: return emptyMap()
        if (missing.isEmpty()) return emptyMap()
        return mapOf(
            "historyFrom" to DateTimeHelper.universalDateTimeFormat.format(missing.minOrNull()!!),
            "historyTo" to DateTimeHelper.universalDateTimeFormat.format(missing.maxOrNull()!!)
        )
    }

    /**
     * The station sources exclude each other; only the enabled one is named. The Netatmo token is
     * renewed first when it has expired.
     */
    private suspend fun getStationParameters(preferences: SharedPreferences): Map<String, String?> {
        // The order of checks sets precedence: a Netatmo login wins over enabled Wunderground,
        // which wins over WeatherFlow.
        if (netatmoClient.isLoggedIn()) {
            // A token that cannot be renewed is sent as it is: the backend then reports the Netatmo
            // part as failed and the screen asks to sign in again.
            val token = try {
                netatmoClient.getValidAccessToken()
            } catch (e: Exception) {
                netatmoClient.accessToken
            }
            // Each part name builds both keys: e.g. "wind" reads pref_netatmo_wind_id and sends it
            // as netatmoWindId; unset ids stay null.
            return mapOf("netatmoToken" to token) + listOf("station", "indoor", "outdoor", "wind", "rain").associate {
                "netatmo${it.replaceFirstChar { c -> c.uppercase() }}Id" to preferences.getString("pref_netatmo_${it}_id", null)
            }
        } else if (preferences.getBoolean("pref_wu_enabled", false)) {
            return mapOf(
                "wuApiKey" to preferences.getString("pref_wu_apikey", null),
                "wuStationId" to preferences.getString("pref_wu_station_id", null)
            )
        } else if (preferences.getBoolean("pref_wfl_enabled", false)) {
            return mapOf(
                "wflToken" to preferences.getString("pref_wfl_apikey", null),
                "wflStationId" to preferences.getString("pref_wfl_station_id", null)
            )
        }
        // No source is enabled, so the request carries no station parameters.
        return emptyMap()
    }

    companion object {
        /**
         * Made once and used by every WeatherHelper.
         */
        private val jsonHttpClient = RequestHelper.createJsonClient()
    }
}
