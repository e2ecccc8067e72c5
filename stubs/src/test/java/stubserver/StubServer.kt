/*
 * Stand-in for the app's backend and the weather station services, which cannot be reached from here: an HTTPS
 * server on 127.0.0.1:443 that the JVM reaches under the app's host names through the hosts file and certificate
 * that build/resources.py makes (see the surefire argLine in pom.xml). Each *Api object beside this file answers
 * one service's paths from what the request carries.
 */
package stubserver

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.io.FileInputStream
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.security.KeyStore
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.Executors
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext

object StubServer {
    class Request(val method: String, val path: String, val query: Map<String, String>,
                  val headers: Map<String, String>, val body: String) {
        /** Query and url-encoded form fields together. */
        val params: Map<String, String> = query + parse(if (body.contains('=') && !body.trimStart().startsWith("{")) body else "")
        fun header(name: String) = headers[name.lowercase()]
    }

    class Response(val status: Int, val body: ByteArray, val contentType: String)

    fun json(text: String, status: Int = 200) = Response(status, text.toByteArray(), "application/json")
    fun status(status: Int) = Response(status, ByteArray(0), "text/plain")

    /** While true, every request is answered with 500, as by a failing server. */
    @Volatile var failing = false
    /** The requests received, oldest first. */
    val requests = CopyOnWriteArrayList<Request>()

    private val routes = linkedMapOf<String, (Request) -> Response>()
    private const val RUNNING = "stubserver.running"
    private var server: HttpsServer? = null

    /** Answers requests whose path starts with [prefix]; the longest matching prefix wins. */
    fun route(prefix: String, handler: (Request) -> Response) {
        routes[prefix] = handler
    }

    /**
     * Starts the server, or takes port 443 over from a copy of this class that another Robolectric sandbox loaded
     * (each sandbox has its own class loader); the running server is kept in the system properties, which all share.
     */
    @Synchronized
    fun start() {
        val running = System.getProperties()[RUNNING]
        if (running != null && running === server) return
        (running as? HttpsServer)?.stop(0)
        if (routes.isEmpty()) {
            WeatherApi.register(this)
            PlacesApi.register(this)
            StationsApi.register(this)
            SupportApi.register(this)
        }
        val password = System.getProperty("javax.net.ssl.trustStorePassword").toCharArray()
        val keyStore = KeyStore.getInstance("PKCS12").apply {
            FileInputStream(System.getProperty("javax.net.ssl.trustStore")).use { load(it, password) }
        }
        val keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm()).apply { init(keyStore, password) }
        val ssl = SSLContext.getInstance("TLS").apply { init(keys.keyManagers, null, null) }
        server = HttpsServer.create(InetSocketAddress("127.0.0.1", 443), 0).apply {
            httpsConfigurator = HttpsConfigurator(ssl)
            executor = Executors.newFixedThreadPool(4) { r -> Thread(r, "stub-server").apply { isDaemon = true } }
            createContext("/") { exchange -> answer(exchange) }
            start()
        }
        System.getProperties()[RUNNING] = server
    }

    /** Stops the server, so that the app finds no connection. */
    @Synchronized
    fun stop() {
        server?.stop(0)
        server = null
        System.getProperties().remove(RUNNING)
    }

    private fun answer(exchange: HttpExchange) {
        val uri = exchange.requestURI
        val request = Request(exchange.requestMethod, uri.path, parse(uri.rawQuery ?: ""),
            exchange.requestHeaders.entries.associate { it.key.lowercase() to it.value.first() },
            exchange.requestBody.readBytes().toString(Charsets.UTF_8))
        requests.add(request)
        val handler = routes.entries.filter { request.path.startsWith(it.key) }.maxByOrNull { it.key.length }?.value
        val response = when {
            failing -> status(500)
            handler == null -> status(404)
            else -> try { handler(request) } catch (e: Exception) { json("{\"error\":\"${e.message}\"}", 400) }
        }
        exchange.responseHeaders.add("Content-Type", response.contentType)
        exchange.sendResponseHeaders(response.status, if (response.body.isEmpty()) -1 else response.body.size.toLong())
        if (response.body.isNotEmpty()) exchange.responseBody.use { it.write(response.body) }
        exchange.close()
    }

    private fun parse(text: String): Map<String, String> = text.split('&').filter { it.isNotEmpty() }.associate {
        val parts = it.split('=', limit = 2)
        URLDecoder.decode(parts[0], "UTF-8") to URLDecoder.decode(parts.getOrElse(1) { "" }, "UTF-8")
    }
}
