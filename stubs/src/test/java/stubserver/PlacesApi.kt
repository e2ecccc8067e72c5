/*
 * Stand-in for the backend's city search: the suggestions to a typed text (autocomplete_suggestion_url,
 * /api/GetSuggestions?text=..&lang=..) and the details of one suggested place (location_details_url,
 * /api/GetLocationDetails?id=..&lang=..), both answered from the place list in Places.kt in the asked language.
 * Suggestions of places marked withCoordinates = false carry no position, so that the app looks their details up.
 */
package stubserver

import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

object PlacesApi {
    fun register(server: StubServer) {
        server.route("/api/GetSuggestions") { req ->
            val text = req.params["text"] ?: return@route StubServer.status(400)
            val lang = req.params["lang"]
            StubServer.json(buildJsonArray {
                for (place in Places.search(text)) add(buildJsonObject {
                    put("locationId", place.id)
                    put("address", buildJsonObject {
                        put("city", place.name(lang))
                        put("country", place.country(lang))
                    })
                    put("latitude", if (place.withCoordinates) JsonPrimitive(place.lat) else JsonNull)
                    put("longitude", if (place.withCoordinates) JsonPrimitive(place.lon) else JsonNull)
                })
            }.toString())
        }
        server.route("/api/GetLocationDetails") { req ->
            val place = Places.byId(req.params["id"]) ?: return@route StubServer.status(404)
            val lang = req.params["lang"]
            StubServer.json(buildJsonObject {
                put("id", place.id)
                put("name", place.name(lang))
                put("country", place.country(lang))
                put("lat", place.lat)
                put("lon", place.lon)
            }.toString())
        }
    }
}
