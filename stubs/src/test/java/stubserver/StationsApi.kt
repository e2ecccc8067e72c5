/*
 * Stand-in for the personal weather station services that the app signs in to and reads station lists from:
 * - Netatmo: the sign-in (OAuth 2), which is a plain stand-in and not a rebuilt service: the authorize page
 *   (/netatmo/oauth2/authorize) shows an "Allow" link back to the app's redirect URI with the state and a new code;
 *   the token endpoint (/netatmo/oauth2/token) trades a code it issued (once) or a refresh token it issued for new
 *   tokens and refuses any other with 400; the station data (netatmo_station_data_url, /netatmo/api/getstationsdata)
 *   answers an access token it issued with two stations and their modules placed near the asked lat/lon, and
 *   refuses any other token with 403.
 * - WeatherFlow: the station list (weatherflow_station_data_url, /weatherflow/swd/rest/stations). A token
 *   "wfl-<n>" belongs to an account with n stations ("wfl-0": an account without any), placed near the asked
 *   lat/lon; any other token is answered with 401.
 * - Weather Underground: the current observation (wunderground_station_data_url,
 *   /wunderground/v2/pws/observations/current). The one API key is [WU_API_KEY]; another key gets 401. A station id
 *   of letters followed by digits (as "IMUNIC42") is a known station, placed by its id; another id gets 204.
 * The check functions at the end let the backend stand-in merge a source's readings only for what is right here.
 */
package stubserver

import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import kotlin.math.abs
import kotlin.math.cos
import kotlin.math.sqrt
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.add
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import kotlinx.serialization.json.putJsonObject

object StationsApi {
    const val WU_API_KEY = "wu-test-key"

    /** Seconds an access token lasts. */
    const val NETATMO_EXPIRES_IN = 10800L

    private val WU_STATION_ID = Regex("[A-Z]+[0-9]+")
    private val WFL_TOKEN = Regex("wfl-([0-9])")

    /** Issued codes with the redirect URI they were issued for. */
    private val codes = ConcurrentHashMap<String, String>()
    private val refreshTokens = ConcurrentHashMap.newKeySet<String>()
    /** Issued access tokens with the time they expire (epoch ms). */
    private val accessTokens = ConcurrentHashMap<String, Long>()

    fun register(server: StubServer) {
        // The authorize page issues a code to any client id, redirect URI and state without a
        // sign-in, where Netatmo's authorize page first has the user log in to their account and
        // then grant access.
        server.route("/netatmo/oauth2/authorize") { req ->
            val redirectUri = req.params["redirect_uri"]
            val state = req.params["state"]
            if (req.params["client_id"].isNullOrEmpty() || redirectUri.isNullOrEmpty() || state.isNullOrEmpty())
                return@route StubServer.status(400)
            val code = UUID.randomUUID().toString()
            codes[code] = redirectUri
            val link = "$redirectUri?state=$state&amp;code=$code"
            val page = "<html><body><p>Allow ${req.params["client_id"]} to read ${req.params["scope"]}?</p>" +
                "<a href=\"$link\">Allow</a></body></html>"
            StubServer.Response(200, page.toByteArray(), "text/html")
        }
        server.route("/netatmo/oauth2/token") { req -> netatmoToken(req.params) }
        // The stations are placed around the lat and lon of the request, which are 0 when absent,
        // where Netatmo's getstationsdata takes no position and returns the user's stations where
        // they were set up.
        server.route("/netatmo/api/getstationsdata") { req ->
            val token = req.header("Authorization")?.removePrefix("Bearer ") ?: req.params["access_token"]
            if (!netatmoAccepts(token)) return@route StubServer.json("{\"error\":{\"code\":3,\"message\":\"Invalid access token\"}}", 403)
            val lat = req.params["lat"]?.toDoubleOrNull() ?: 0.0
            val lon = req.params["lon"]?.toDoubleOrNull() ?: 0.0
            StubServer.json(buildJsonObject {
                putJsonObject("body") { putJsonArray("devices") { netatmoDevices(lat, lon).forEach { add(it) } } }
                put("status", "ok")
            }.toString())
        }
        server.route("/weatherflow/swd/rest/stations") { req ->
            val count = WFL_TOKEN.matchEntire(req.params["wflToken"] ?: "")?.groupValues?.get(1)?.toInt()
                ?: return@route StubServer.json("{\"status\":{\"status_code\":401,\"status_message\":\"UNAUTHORIZED\"}}", 401)
            val lat = req.params["lat"]?.toDoubleOrNull() ?: 0.0
            val lon = req.params["lon"]?.toDoubleOrNull() ?: 0.0
            val place = Places.nearest(lat, lon)
            StubServer.json(buildJsonObject {
                putJsonArray("stations") {
                    for (i in 1..count) add(buildJsonObject {
                        // Each further station lies 0.02° further north-east.
                        val sLat = lat + 0.02 * i
                        val sLon = lon + 0.02 * i
                        put("id", weatherFlowStationId(req.params["wflToken"]!!, i))
                        put("name", "${place.name("en")} $i")
                        put("distance", distanceKm(lat, lon, sLat, sLon))
                        put("lat", sLat)
                        put("lon", sLon)
                    })
                }
            }.toString())
        }
        server.route("/wunderground/v2/pws/observations/current") { req ->
            if (req.params["apiKey"] != WU_API_KEY) return@route StubServer.status(401)
            val stationId = req.params["stationId"] ?: ""
            if (!WU_STATION_ID.matches(stationId)) return@route StubServer.status(204)
            // The station lies near a place chosen by its id, off by its number in hundredths of a degree.
            val place = Places.all[abs(stationId.hashCode()) % Places.all.size]
            val offset = (stationId.filter { it.isDigit() }.toLong() % 10) / 100.0
            // The observation carries only the station's identity, place and status and no
            // measured values, where Weather Underground's current observation also holds the
            // readings, such as the temperature in its metric or imperial object.
            StubServer.json(buildJsonObject {
                putJsonArray("observations") {
                    add(buildJsonObject {
                        put("stationID", stationId)
                        put("neighborhood", place.name("en"))
                        put("softwareType", "StubStation")
                        put("country", place.country("en"))
                        put("lon", place.lon + offset)
                        put("lat", place.lat + offset)
                        put("realtimeFrequency", JsonNull)
                        put("qcStatus", 1)
                    })
                }
            }.toString())
        }
    }

    private fun netatmoToken(params: Map<String, String>): StubServer.Response {
        val refused = StubServer.json("{\"error\":\"invalid_grant\"}", 400)
        // Any non-empty client id and secret pass here, where an OAuth 2 token endpoint such as
        // Netatmo's checks them against the registered app before it issues tokens.
        if (params["client_id"].isNullOrEmpty() || params["client_secret"].isNullOrEmpty()) return refused
        when (params["grant_type"]) {
            "authorization_code" -> {
                // The app passes its callback URI with the callback's query; the part before it must match.
                val issuedFor = codes.remove(params["code"] ?: "") ?: return refused
                if (params["redirect_uri"]?.substringBefore('?') != issuedFor) return refused
            }
            "refresh_token" -> if (!refreshTokens.remove(params["refresh_token"] ?: "")) return refused
            else -> return refused
        }
        val access = UUID.randomUUID().toString()
        val refresh = UUID.randomUUID().toString()
        accessTokens[access] = System.currentTimeMillis() + NETATMO_EXPIRES_IN * 1000
        refreshTokens.add(refresh)
        return StubServer.json(buildJsonObject {
            put("access_token", access)
            put("refresh_token", refresh)
            put("expires_in", NETATMO_EXPIRES_IN)
            putJsonArray("scope") { add(params["scope"] ?: "read_station") }
        }.toString())
    }

    /**
     * Two stations near the position: "Home" 3 km north with outdoor, wind and rain modules, and "Garden" 1 km east
     * with an outdoor and a further indoor module. Their ids follow from the position rounded to 0.1°.
     */
    private fun netatmoDevices(lat: Double, lon: Double): List<JsonObject> {
        val place = Places.nearest(lat, lon)
        val area = (abs(Math.round(lat * 10) * 3601 + Math.round(lon * 10)) % 65536).toInt()
        fun id(prefix: String, n: Int) = "%s:%02x:%02x:%02x".format(prefix, area shr 8, area and 255, n)
        fun module(n: Int, name: String, type: String) = buildJsonObject {
            put("_id", id("02:00:00", n))
            put("module_name", name)
            put("type", type)
        }
        val stations = listOf(
            Triple("Home", lat + 0.027, lon) to listOf(
                module(1, "Outdoor", "NAModule1"), module(2, "Anemometer", "NAModule2"), module(3, "Rain gauge", "NAModule3")),
            Triple("Garden", lat, lon + 0.0135 / cos(Math.toRadians(lat))) to listOf(
                module(4, "Garden outdoor", "NAModule1"), module(5, "Bedroom", "NAModule4"))
        )
        return stations.mapIndexed { i, (station, modules) ->
            buildJsonObject {
                put("_id", id("70:ee:50", i + 1))
                put("station_name", "${place.name("en")} ${station.first}")
                put("module_name", "Indoor")
                put("type", "NAMain")
                putJsonObject("place") {
                    put("city", place.name("en"))
                    put("country", place.country("en"))
                    putJsonArray("location") { add(station.third); add(station.second) }
                }
                putJsonArray("modules") { modules.forEach { add(it) } }
            }
        }
    }

    private fun weatherFlowStationId(token: String, n: Int) = abs(token.hashCode() % 10000) * 10 + n

    /** Equirectangular distance, as Places measures it. */
    private fun distanceKm(lat1: Double, lon1: Double, lat2: Double, lon2: Double): Double {
        val x = Math.toRadians(lon2 - lon1) * cos(Math.toRadians((lat1 + lat2) / 2))
        val y = Math.toRadians(lat2 - lat1)
        return sqrt(x * x + y * y) * 6371.0
    }

    /** Ends every Netatmo login, as when the user withdraws the app's access: issued tokens are refused. */
    fun netatmoRevoke() {
        refreshTokens.clear()
        accessTokens.clear()
    }

    /** True for a Netatmo access token issued here that has not expired. */
    fun netatmoAccepts(accessToken: String?): Boolean =
        (accessTokens[accessToken ?: ""] ?: 0L) > System.currentTimeMillis()

    /** True for the WeatherFlow token and a station id its account holds. */
    fun weatherFlowAccepts(token: String?, stationId: String?): Boolean {
        val count = WFL_TOKEN.matchEntire(token ?: "")?.groupValues?.get(1)?.toInt() ?: return false
        return (1..count).any { weatherFlowStationId(token!!, it).toString() == stationId }
    }

    /** True for the Weather Underground key and a known station id. */
    fun wundergroundAccepts(apiKey: String?, stationId: String?): Boolean =
        apiKey == WU_API_KEY && WU_STATION_ID.matches(stationId ?: "")
}
