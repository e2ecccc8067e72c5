/*
 * Holds the shared Ktor set-up for JSON clients: one Json instance and three configuration blocks
 * that createJsonClient installs into every new client on the OkHttp engine. The blocks are public
 * values, so a client built elsewhere can install them and get the same parsing and logging. Each
 * call to createJsonClient builds a new HttpClient, which keeps its engine until the caller closes
 * it.
 */
package com.zenlanix.weatherstation.helpers

import android.util.Log
import io.ktor.client.HttpClient
import io.ktor.client.engine.okhttp.OkHttp
import io.ktor.client.plugins.contentnegotiation.ContentNegotiation
import io.ktor.client.plugins.contentnegotiation.ContentNegotiationConfig
import io.ktor.client.plugins.logging.LogLevel
import io.ktor.client.plugins.logging.Logger
import io.ktor.client.plugins.logging.Logging
import io.ktor.client.plugins.logging.LoggingConfig
import io.ktor.client.plugins.observer.ResponseObserver
import io.ktor.client.plugins.observer.ResponseObserverConfig
import io.ktor.serialization.kotlinx.json.json
import kotlinx.serialization.json.Json

/**
 * The HTTP clients' common set-up: JSON bodies read with kotlinx.serialization (unknown keys are
 * skipped), request lines logged, and each response's status logged.
 */
object RequestHelper {
    private const val TAG = "RequestHelper"

    /**
     * isLenient lets the parser accept input that strict JSON rejects, such as unquoted strings.
     * ignoreUnknownKeys lets the data classes declare only the fields they read.
     */
    val json = Json {
        ignoreUnknownKeys = true
        isLenient = true
    }

    /**
     * Installs the Json instance above, so response bodies are decoded with the same settings as
     * any direct use of json.
     */
    val configureContentNegotiation: ContentNegotiationConfig.() -> Unit = {
        json(json)
    }

    /**
     * Sends Ktor's log lines to Android's Log at verbose level under TAG. LogLevel.INFO keeps
     * headers and bodies out of the log.
     */
    val configureLogging: LoggingConfig.() -> Unit = {
        logger = object : Logger {
            override fun log(message: String) {
                Log.v(TAG, message)
            }
        }
        level = LogLevel.INFO
    }

    /**
     * Runs for each response that arrives and logs its numeric status and the requested URL at
     * debug level.
     */
    val configureResponseObserver: ResponseObserverConfig.() -> Unit = {
        onResponse { response ->
            Log.d(TAG, "HTTP status: ${response.status.value} ${response.call.request.url}")
        }
    }

    /**
     * A new client on the OkHttp engine with the three blocks above installed.
     */
    fun createJsonClient(): HttpClient = HttpClient(OkHttp) {
        // Non-2xx statuses throw ClientRequestException or ServerResponseException, as the callers catch them.
        expectSuccess = true
        install(ContentNegotiation, configureContentNegotiation)
        install(Logging, configureLogging)
        install(ResponseObserver, configureResponseObserver)
    }
}
