/*
 * Stand-in for the app's support-request endpoint (support_request_url, POST /api/SupportRequest): it checks a
 * request as the support screen sends it (a JSON object with a valid e-mail address of at most 100 characters, a
 * description of 1 to 1000 characters and a metaData object of strings), keeps it in [received] and answers with
 * the number it was filed under. Anything else is refused with 400.
 */
package stubserver

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.jsonObject
import java.util.concurrent.CopyOnWriteArrayList

object SupportApi {
    class SupportRequest(val emailAddress: String, val description: String, val metaData: Map<String, String>)

    /** The requests accepted, oldest first. */
    val received = CopyOnWriteArrayList<SupportRequest>()

    private val email = Regex("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")

    fun register(server: StubServer) {
        server.route("/api/SupportRequest") { req ->
            require(req.method == "POST") { "POST expected" }
            require(req.header("content-type")?.startsWith("application/json") == true) { "JSON expected" }
            val body = Json.parseToJsonElement(req.body).jsonObject
            val address = body.string("emailAddress")
            val description = body.string("description")
            require(address.length <= 100 && email.matches(address)) { "invalid emailAddress" }
            require(description.isNotBlank() && description.length <= 1000) { "description must be 1 to 1000 characters" }
            val metaData = (body["metaData"] as? JsonObject ?: throw IllegalArgumentException("metaData missing"))
                .mapValues { (key, value) ->
                    (value as? JsonPrimitive)?.takeIf { it.isString }?.content
                        ?: throw IllegalArgumentException("metaData.$key is not a string")
                }
            received.add(SupportRequest(address, description, metaData))
            StubServer.json("{\"id\":${received.size}}")
        }
    }

    private fun JsonObject.string(key: String): String =
        (this[key] as? JsonPrimitive)?.takeIf { it.isString }?.content ?: throw IllegalArgumentException("$key missing")
}
