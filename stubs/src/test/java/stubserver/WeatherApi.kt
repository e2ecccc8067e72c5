/*
 * Stand-in for the app's weather backend and its radar service, which cannot be reached from here:
 * - the weather (weather_by_location_url, /api/GetWeatherByLocation?lat=..&lon=.., and weather_by_city_url,
 *   /api/GetWeatherByCity?cityId=.. with an id of Places.kt): the current weather, 48 hourly and 7 daily forecasts
 *   and, for historyFrom..historyTo (UTC), hourly historical forecasts, all computed from the position and the time by
 *   a simple climate model (warmer towards the equator and in the local afternoon, clouds and pressure drifting with
 *   time), in the values the asked provider gives (see PROVIDER_VALUES), with descriptions in the asked language
 *   (German or English). The place is the nearest of Places.kt; its name is given when lookUpCity=true or the city
 *   was asked by id. Without refresh=true the weather is the one of the last full 10 minutes, as from a cache.
 *   A station source is merged when StationsApi accepts it: Netatmo (netatmoToken, module ids: the inside values and
 *   the outdoor module's temperature; netatmoStatusOk false for a token it refuses), Wunderground (wuApiKey,
 *   wuStationId) and WeatherFlow (wflToken, wflStationId): the station's temperature, sun and UV; a refused station
 *   is named in errorMessage. An unknown provider or city is answered with 400 or 404.
 * - the radar (map/RadarView.kt): GetMap and GetRadar answer small generated PNG images (a map tinted by the
 *   position with a grid by the zoom; a rain area whose place follows the frame's path), GetRadarMeta the last six
 *   frame times, 10 minutes apart, with their paths.
 */
package stubserver

import java.io.ByteArrayOutputStream
import java.io.DataOutputStream
import java.text.SimpleDateFormat
import java.util.Locale
import java.util.TimeZone
import java.util.zip.CRC32
import java.util.zip.DeflaterOutputStream
import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.cos
import kotlin.math.ln
import kotlin.math.max
import kotlin.math.roundToInt
import kotlin.math.sign
import kotlin.math.sin
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonObjectBuilder
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray

object WeatherApi {
    /** The newest app version code the backend knows of. */
    const val NEWEST_APP_VERSION = 244

    private const val HOUR = 3600_000L
    private const val DAY = 24 * HOUR

    private val COMMON = listOf("temperature", "apparentTemp", "dewPoint", "pressure", "humidity", "windSpeed",
        "windDeg", "windGust", "cloudCover", "precipIntensity", "precipIntensityTotal", "precipProbability")
    private val AIR = listOf("ozoneConcentration", "co", "no2", "so2", "pm2_5", "pm10", "usEpaIndex", "gbDefraIndex")

    /** The values each provider gives besides [COMMON], by the name the app sends. */
    val PROVIDER_VALUES = mapOf(
        "openweathermap" to listOf("uvIndex", "visibility"),
        "accuweather" to listOf("uvIndex", "visibility", "ozone", "solarRadiation"),
        "weatherapi" to listOf("uvIndex", "visibility") + AIR,
        "noaa" to listOf("visibility"),
        "dwd" to listOf("visibility"),
        "visualcrossing" to listOf("uvIndex", "visibility", "ozone", "solarRadiation"),
        "weatherflow" to listOf("uvIndex", "solarRadiation")
    )

    private fun utcFormat() = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US).apply {
        timeZone = TimeZone.getTimeZone("UTC")
    }

    fun register(server: StubServer) {
        server.route("/api/GetWeatherByLocation") { req ->
            val lat = req.params["lat"]?.toDoubleOrNull()
            val lon = req.params["lon"]?.toDoubleOrNull()
            if (lat == null || lon == null) return@route StubServer.status(400)
            weather(req, lat, lon, Places.nearest(lat, lon), req.params["lookUpCity"] == "true")
        }
        server.route("/api/GetWeatherByCity") { req ->
            val place = Places.byId(req.params["cityId"])
                ?: return@route StubServer.json("{\"error\":\"unknown city\"}", 404)
            weather(req, place.lat, place.lon, place, true)
        }
        server.route("/api/GetRadarMeta") {
            val format = utcFormat()
            val newest = System.currentTimeMillis() / 600_000 * 600_000
            StubServer.json(buildJsonObject {
                for (k in 5 downTo 0) {
                    val time = newest - k * 600_000L
                    put(format.format(time), "radar/${time / 60_000}")
                }
            }.toString())
        }
        server.route("/api/GetRadar") { req ->
            val lat = req.params["lat"]?.toDoubleOrNull()
            val lon = req.params["lon"]?.toDoubleOrNull()
            val minutes = req.params["path"]?.substringAfter("radar/")?.toLongOrNull()
            if (lat == null || lon == null || minutes == null) return@route StubServer.status(400)
            val size = if (req.params["small"] == "1") 128 else 256
            // The rain area drifts eastwards by a tenth of the image per frame, sized by the zoom.
            val radius = size / 12.0 * (req.params["zoom"]?.toIntOrNull() ?: 9) / 9
            val cx = ((minutes / 10 + (lon * 10).roundToInt()) % 10 + 10) % 10 * size / 10.0
            val cy = size * (0.3 + 0.4 * abs(sin(lat)))
            png(size) { x, y ->
                val d = (x - cx) * (x - cx) + (y - cy) * (y - cy)
                if (d < radius * radius) 0xA02060F0.toInt() else 0
            }
        }
        server.route("/api/GetMap") { req ->
            val lat = req.params["lat"]?.toDoubleOrNull()
            val lon = req.params["lon"]?.toDoubleOrNull()
            if (lat == null || lon == null) return@route StubServer.status(400)
            val size = if (req.params["small"] == "1") 128 else 256
            val step = max(4, 64 * (req.params["zoom"]?.toIntOrNull() ?: 9) / 9)
            // Greener towards the equator, bluer to the east; grid lines closer together when zoomed out.
            val base = (0xFF shl 24) or (((180 - abs(lat)).toInt() and 255) shl 8) or (((lon + 180) / 360 * 255).toInt() and 255)
            png(size) { x, y -> if (x % step == 0 || y % step == 0) 0xFF808080.toInt() else base or (0x30 shl 16) }
        }
    }

    private fun weather(req: StubServer.Request, lat: Double, lon: Double, place: Place, named: Boolean): StubServer.Response {
        val provider = req.params["provider"] ?: "openweathermap"
        val values = PROVIDER_VALUES[provider] ?: return StubServer.json("{\"error\":\"unknown provider\"}", 400)
        val lang = req.params["lang"]
        val now = System.currentTimeMillis()
        val time = if (req.params["refresh"] == "true") now else now / 600_000 * 600_000
        val names = COMMON + values
        val current = Conditions(lat, lon, time, provider)
        val errors = mutableListOf<String>()
        var netatmoOk = true

        val body = buildJsonObject {
            put("time", time)
            current.put(this, names, lang, current = true)
            req.params["netatmoToken"]?.let { token ->
                netatmoOk = StationsApi.netatmoAccepts(token)
                if (netatmoOk) {
                    // The indoor module measures the room; the outdoor module a little warmer than the model.
                    if (req.params["netatmoIndoorId"] != null || req.params["netatmoStationId"] != null) {
                        put("tempIn", round1(21.0 + sin(time / (3 * HOUR).toDouble())))
                        put("humidityIn", 45)
                        put("co2", 450 + (time / HOUR % 12).toInt() * 40)
                    }
                    if (req.params["netatmoOutdoorId"] != null) put("temp", round1(current.temperature + 0.4))
                }
            }
            val station = when {
                req.params["wuApiKey"] != null ->
                    Triple("Wunderground", StationsApi.wundergroundAccepts(req.params["wuApiKey"], req.params["wuStationId"]), 0.3)
                req.params["wflToken"] != null ->
                    Triple("WeatherFlow", StationsApi.weatherFlowAccepts(req.params["wflToken"], req.params["wflStationId"]), 0.2)
                else -> null
            }
            if (station != null && station.second) {
                put("temp", round1(current.temperature + station.third))
                put("solarRadiation", round1(current.solarRadiation))
                put("uvIndex", round1(current.uvIndex))
            } else if (station != null) {
                errors += "${station.first}: station not available"
            }
            put("netatmoStatusOk", netatmoOk)
            if (errors.isNotEmpty()) put("errorMessage", errors.joinToString("\n"))
            put("moonPhase", round2(((time - 947182440000L) / (29.530588853 * DAY) % 1 + 1) % 1))
            val midnight = time / DAY * DAY
            // Sunrise and sunset are always 6:00 and 18:00 local solar time, with no change by
            // latitude or season, unlike the sun times a weather service gives for a place and
            // day.
            put("sunrise", midnight + ((6 - lon / 15) * HOUR).toLong())
            put("sunset", midnight + ((18 - lon / 15) * HOUR).toLong())
            put("cityId", place.id)
            if (named) {
                put("cityName", place.name(lang))
                put("country", place.country(lang))
            }
            put("version", NEWEST_APP_VERSION)
            val nextHour = time / HOUR * HOUR + HOUR
            putJsonArray("hourlyForecasts") {
                for (h in 0 until 48) add(forecast(lat, lon, nextHour + h * HOUR, provider, names, lang))
            }
            putJsonArray("dailyForecasts") {
                for (d in 0 until 7) add(daily(lat, lon, midnight + d * DAY, provider, names, lang))
            }
            val format = utcFormat()
            val from = req.params["historyFrom"]?.let { format.parse(it)?.time }
            val to = req.params["historyTo"]?.let { format.parse(it)?.time }
            if (from != null && to != null) putJsonArray("historicalForecasts") {
                var t = (from + HOUR - 1) / HOUR * HOUR
                while (t <= minOf(to, now)) {
                    add(forecast(lat, lon, t, provider, names, lang))
                    t += HOUR
                }
            }
        }
        return StubServer.json(body.toString())
    }

    private fun forecast(lat: Double, lon: Double, time: Long, provider: String, names: List<String>, lang: String?) =
        buildJsonObject {
            put("time", time)
            Conditions(lat, lon, time, provider).put(this, names, lang, current = false)
        }

    /** The day's values at noon, with the lowest and highest of eight readings through the day. */
    private fun daily(lat: Double, lon: Double, midnight: Long, provider: String, names: List<String>, lang: String?): JsonObject {
        val readings = (0 until 8).map { Conditions(lat, lon, midnight + it * 3 * HOUR, provider) }
        return buildJsonObject {
            put("time", midnight + 12 * HOUR)
            Conditions(lat, lon, midnight + 12 * HOUR, provider).put(this, names, lang, current = false)
            put("temperatureMin", round1(readings.minOf { it.temperature }))
            put("temperatureMax", round1(readings.maxOf { it.temperature }))
            put("apparentTempMin", round1(readings.minOf { it.apparentTemp }))
            put("apparentTempMax", round1(readings.maxOf { it.apparentTemp }))
            put("sunHours", round1(readings.count { it.sunHeight > 0 && it.cloudCover < 50 } * 3.0))
        }
    }

    /** The weather at one place and time; each provider's model lies a little apart from the others. */
    private class Conditions(val lat: Double, val lon: Double, time: Long, provider: String) {
        val hours = time / HOUR.toDouble()
        val solarHour = ((hours % 24 + lon / 15) % 24 + 24) % 24
        val sunHeight = sin(2 * PI * (solarHour - 6) / 24)
        // +1 in mid-July north of the equator, -1 south of it
        val season = cos(2 * PI * ((time / DAY.toDouble()) % 365.25 - 196) / 365.25) * sign(lat)
        val temperature = 30 - 0.42 * abs(lat) + 0.25 * abs(lat) * season + 4 * sin(2 * PI * (solarHour - 9) / 24) +
            PROVIDER_VALUES.keys.indexOf(provider) * 0.1
        val humidity = (65 + 20 * cos(2 * PI * (solarHour - 4) / 24)).roundToInt()
        val cloudCover = cloudCoverAt(hours)
        val precipProbability = max(0.0, cloudCover - 50) * 2
        val precipIntensity = precipIntensityAt(hours)
        val pressure = 1013 + 10 * sin(hours / 40 + lon / 10) - precipIntensity * 2
        val windSpeed = 2 + 4 * abs(sin(hours / 15 + lat * 0.3))
        val windDeg = ((lon * 7 + hours * 5) % 360 + 360) % 360
        val dewPoint = magnus(temperature, humidity)
        val apparentTemp = temperature - 0.7 * windSpeed + (humidity - 50) / 20.0
        val uvIndex = max(0.0, sunHeight) * (10 - abs(lat) / 10) * (1 - cloudCover / 200)
        val solarRadiation = max(0.0, sunHeight) * 1000 * (1 - cloudCover / 150)
        val pm25 = 8 + 6 * abs(sin(hours / 10 + lon))

        fun value(name: String): Any = when (name) {
            "temperature" -> round1(temperature)
            "apparentTemp" -> round1(apparentTemp)
            "dewPoint" -> round1(dewPoint)
            "pressure" -> round1(pressure)
            "humidity" -> humidity
            "windSpeed" -> round1(windSpeed)
            "windDeg" -> windDeg.roundToInt().toDouble()
            "windGust" -> round1(windSpeed * 1.5)
            "cloudCover" -> cloudCover.roundToInt().toDouble()
            "precipIntensity" -> round1(precipIntensity)
            // The sum of the last 24 hours
            "precipIntensityTotal" -> round1((0 until 24).sumOf { precipIntensityAt(hours - it) })
            "precipProbability" -> precipProbability.roundToInt().toDouble()
            "uvIndex" -> round1(uvIndex)
            "visibility" -> (20000 - cloudCover * 100 - precipIntensity * 2000).roundToInt().toDouble()
            "ozone" -> round1(300 + 20 * sin(hours / 100))
            "solarRadiation" -> round1(solarRadiation)
            "ozoneConcentration" -> round1(60 + 20 * max(0.0, sunHeight))
            "co" -> round1(250 + 30 * sin(hours / 7))
            "no2" -> round1(15 + 10 * abs(cos(hours / 8)))
            "so2" -> round1(3 + abs(sin(hours / 9)))
            "pm2_5" -> round1(pm25)
            "pm10" -> round1(pm25 * 1.6)
            "usEpaIndex" -> if (pm25 < 12) 1 else 2
            "gbDefraIndex" -> (pm25 / 12).toInt() + 1
            else -> error(name)
        }

        fun put(builder: JsonObjectBuilder, names: List<String>, lang: String?, current: Boolean) {
            for (name in names) {
                val key = if (current && name == "temperature") "temp" else name
                builder.put(key, JsonPrimitive(value(name) as Number))
            }
            builder.put("description", description(lang))
            if (precipIntensity > 0) builder.put("precipType", if (temperature < 0) "snow" else "rain")
            builder.put("thunderstorm", precipIntensity > 1.5 && temperature > 15)
        }

        fun description(lang: String?): String {
            val german = lang == "de"
            return when {
                precipIntensity > 0 && temperature < 0 -> if (german) "Schneefall" else "snow"
                precipIntensity > 1 -> if (german) "Regen" else "rain"
                precipIntensity > 0 -> if (german) "leichter Regen" else "light rain"
                cloudCover > 80 -> if (german) "bedeckt" else "overcast clouds"
                cloudCover > 30 -> if (german) "aufgelockert bewölkt" else "scattered clouds"
                else -> if (german) "klarer Himmel" else "clear sky"
            }
        }

        fun cloudCoverAt(hours: Double) = (50 + 50 * sin(hours / 30 + lat + lon / 2)).coerceIn(0.0, 100.0)

        /** Rain sets in above 80 % cloud cover. */
        fun precipIntensityAt(hours: Double) = max(0.0, (cloudCoverAt(hours) - 80) / 10)

        private fun magnus(t: Double, rh: Int): Double {
            val g = ln(rh / 100.0) + 17.62 * t / (243.12 + t)
            return 243.12 * g / (17.62 - g)
        }
    }

    private fun round1(v: Double) = (v * 10).roundToInt() / 10.0
    private fun round2(v: Double) = (v * 100).roundToInt() / 100.0

    /** A square RGBA PNG of [size] pixels, each given as ARGB. */
    private fun png(size: Int, pixel: (Int, Int) -> Int): StubServer.Response {
        val raw = ByteArrayOutputStream()
        for (y in 0 until size) {
            raw.write(0)
            for (x in 0 until size) {
                val c = pixel(x, y)
                raw.write(c shr 16 and 255); raw.write(c shr 8 and 255); raw.write(c and 255); raw.write(c ushr 24)
            }
        }
        val out = ByteArrayOutputStream()
        val data = DataOutputStream(out)
        out.write(byteArrayOf(0x89.toByte(), 'P'.code.toByte(), 'N'.code.toByte(), 'G'.code.toByte(), 13, 10, 26, 10))
        fun chunk(type: String, content: ByteArray) {
            data.writeInt(content.size)
            val typed = type.toByteArray() + content
            data.write(typed)
            data.writeInt(CRC32().apply { update(typed) }.value.toInt())
        }
        val header = ByteArrayOutputStream().also {
            DataOutputStream(it).apply { writeInt(size); writeInt(size); write(byteArrayOf(8, 6, 0, 0, 0)) }
        }
        chunk("IHDR", header.toByteArray())
        chunk("IDAT", ByteArrayOutputStream().also { DeflaterOutputStream(it).use { d -> d.write(raw.toByteArray()) } }.toByteArray())
        chunk("IEND", ByteArray(0))
        return StubServer.Response(200, out.toByteArray(), "image/png")
    }
}
