/*
 * Stand-in for the backend's place data (the geocoder behind city search, location details and the weather by city):
 * a small list of world cities, shared by PlacesApi and WeatherApi so that both know the same ids, names and
 * positions. Names and countries are given in English and German, the languages the app asks in.
 */
package stubserver

import kotlin.math.cos
import kotlin.math.sqrt

/**
 * One place. [withCoordinates] false stands for the geocoder entries that a suggestion names by id only: their
 * position has to be looked up by the details request.
 */
class Place(
    val id: String,
    private val names: Map<String, String>,
    private val countries: Map<String, String>,
    val lat: Double,
    val lon: Double,
    val withCoordinates: Boolean = true
) {
    /** The name in [lang], English when the place has none in it. */
    fun name(lang: String?): String = names[lang] ?: names.getValue("en")
    fun country(lang: String?): String = countries[lang] ?: countries.getValue("en")

    /** True when [text] starts one of the place's names, in any language, ignoring case. */
    fun matches(text: String): Boolean = names.values.any { it.startsWith(text.trim(), ignoreCase = true) }
}

object Places {
    private val germany = mapOf("en" to "Germany", "de" to "Deutschland")
    private val unitedKingdom = mapOf("en" to "United Kingdom", "de" to "Vereinigtes Königreich")

    val all = listOf(
        Place("2867714", mapOf("en" to "Munich", "de" to "München"), germany, 48.14, 11.58),
        Place("2950159", mapOf("en" to "Berlin"), germany, 52.52, 13.40),
        Place("2867543", mapOf("en" to "Münster"), germany, 51.96, 7.63, withCoordinates = false),
        Place("2761369", mapOf("en" to "Vienna", "de" to "Wien"),
            mapOf("en" to "Austria", "de" to "Österreich"), 48.21, 16.37, withCoordinates = false),
        Place("2657896", mapOf("en" to "Zurich", "de" to "Zürich"),
            mapOf("en" to "Switzerland", "de" to "Schweiz"), 47.37, 8.54),
        Place("2988507", mapOf("en" to "Paris"), mapOf("en" to "France", "de" to "Frankreich"), 48.86, 2.35),
        Place("2643743", mapOf("en" to "London"), unitedKingdom, 51.51, -0.13),
        Place("2641673", mapOf("en" to "Newcastle upon Tyne"), unitedKingdom, 54.98, -1.61, withCoordinates = false),
        Place("3117735", mapOf("en" to "Madrid"), mapOf("en" to "Spain", "de" to "Spanien"), 40.42, -3.70),
        Place("3169070", mapOf("en" to "Rome", "de" to "Rom"), mapOf("en" to "Italy", "de" to "Italien"), 41.90, 12.50),
        Place("5128581", mapOf("en" to "New York"),
            mapOf("en" to "United States", "de" to "Vereinigte Staaten"), 40.71, -74.01),
        Place("1850147", mapOf("en" to "Tokyo", "de" to "Tokio"), mapOf("en" to "Japan"), 35.68, 139.69),
        Place("2147714", mapOf("en" to "Sydney"), mapOf("en" to "Australia", "de" to "Australien"), -33.87, 151.21)
    )

    fun byId(id: String?): Place? = all.firstOrNull { it.id == id }

    /** The places whose name starts with [text], in list order. */
    fun search(text: String): List<Place> = all.filter { it.matches(text) }

    /** The place closest to the given position (by an equirectangular distance, good enough at city scale). */
    fun nearest(lat: Double, lon: Double): Place = all.minBy { distanceKm(it, lat, lon) }

    fun distanceKm(place: Place, lat: Double, lon: Double): Double {
        val x = Math.toRadians(lon - place.lon) * cos(Math.toRadians((lat + place.lat) / 2))
        val y = Math.toRadians(lat - place.lat)
        return sqrt(x * x + y * y) * 6371.0
    }
}
