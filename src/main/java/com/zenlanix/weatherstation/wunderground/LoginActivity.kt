package com.zenlanix.weatherstation.wunderground

import com.zenlanix.weatherstation.helpers.RequestHelper
import io.ktor.client.HttpClient
import io.ktor.client.plugins.DefaultRequest
import io.ktor.client.plugins.HttpResponseValidator
import io.ktor.client.plugins.contentnegotiation.ContentNegotiation
import io.ktor.client.plugins.logging.Logging
import io.ktor.client.plugins.observer.ResponseObserver
import io.ktor.http.HttpStatusCode

class LoginActivity {
    companion object {
        /**
         * One client is shared by every LoginActivity instance.
         */
        private val httpClient = HttpClient {

            // Non-2xx statuses throw a ResponseException instead of being returned to the caller.
            expectSuccess = true
            install(ContentNegotiation, RequestHelper.configureContentNegotiation)
            install(Logging, RequestHelper.configureLogging)
            install(ResponseObserver, RequestHelper.configureResponseObserver)
            install(DefaultRequest) { }

            // Handle empty response
            HttpResponseValidator {
                // 204 counts as success, so expectSuccess lets it through; this turns it into an
                // EmptyResponseException so callers never get an empty body.
                validateResponse { response ->
                    if (response.status == HttpStatusCode.NoContent) {
                        throw EmptyResponseException("Empty response")
                    }
                }
            }
        }
    }
}
