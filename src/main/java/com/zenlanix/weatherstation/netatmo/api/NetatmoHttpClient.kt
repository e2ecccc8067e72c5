/*
 * Runs the Netatmo OAuth 2 sign-in and the station data request on one shared ktor client, leaving
 * credentials and token storage to subclasses. login or getLoginIntent saves a random state and
 * opens the authorize page. The code from the callback goes to getToken, which stores the first
 * tokens. Every later call takes its token from getValidAccessToken, which refreshes it first once
 * expiresAt has passed. requestTokens is the one place tokens are fetched and stored.
 */
package com.zenlanix.weatherstation.netatmo.api

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.util.Log

import androidx.preference.PreferenceManager

import com.zenlanix.weatherstation.helpers.RequestHelper
import com.zenlanix.weatherstation.location.DistanceHelper

import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.plugins.ClientRequestException
import io.ktor.client.request.bearerAuth
import io.ktor.client.request.forms.submitForm
import io.ktor.client.request.get
import io.ktor.client.request.parameter
import io.ktor.http.Url
import io.ktor.http.parameters

import java.util.UUID

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * The Netatmo sign-in (OAuth 2 authorization code flow) and the station data request. Where the
 * credentials come from and where the tokens are kept is up to the subclass.
 */
abstract class NetatmoHttpClient(
    protected val context: Context
) {

    companion object {
        private const val TAG = "NetatmoHttpClient"

        const val AUTHORIZE_URL = "https://api.example/netatmo/oauth2/authorize"
        const val TOKEN_URL = "https://api.example/netatmo/oauth2/token"

        /**
         * The app's callback; the manifest routes it to netatmo.LoginActivity.
         */
        const val REDIRECT_URI = "com.zenlanix.weatherstation://netatmo"

        /**
         * The preference holding the state of the last sign-in, which the callback must carry.
         */
        const val KEY_LOGIN_STATE = "netatmo_login_state"

        /**
         * Shared by all clients. Non-2xx statuses throw, so a refused code or token ends the call.
         */
        private val httpClient: HttpClient = RequestHelper.createJsonClient().config {
            // Because of this, getValidAccessToken can catch a refused refresh as
            // ClientRequestException, which ktor throws for 4xx responses.
            expectSuccess = true
        }
    }

    abstract val clientId: String
    abstract val clientSecret: String
    abstract val appScope: String
    abstract val stationInfoUrl: Url

    abstract val refreshToken: String
    abstract val accessToken: String

    /**
     * When the access token expires, in epoch milliseconds.
     */
    abstract val expiresAt: Long

    abstract fun storeTokens(refreshToken: String, accessToken: String, expiresAt: Long)
    abstract fun clearTokens()

    /**
     * Opens the sign-in page. Netatmo sends the user back to [REDIRECT_URI] with a code.
     */
    fun login() {
        context.startActivity(getLoginIntent())
    }

    /**
     * The intent that opens the sign-in page. Each call saves a new random state, and the callback
     * is only accepted with the state of the last one.
     */
    fun getLoginIntent(): Intent {
        // apply() writes the state in the background, but the in-memory preferences hold it at
        // once, before the browser returns.
        val state = UUID.randomUUID().toString()
        PreferenceManager.getDefaultSharedPreferences(context).edit()
            .putString(KEY_LOGIN_STATE, state)
            .apply()

        // Uri.Builder encodes each query value, so spaces or special characters in the scope reach
        // the server escaped.
        val uri = Uri.parse(AUTHORIZE_URL).buildUpon()
            .appendQueryParameter("client_id", clientId)
            .appendQueryParameter("redirect_uri", REDIRECT_URI)
            .appendQueryParameter("scope", appScope)
            .appendQueryParameter("state", state)
            .build()
        return Intent(Intent.ACTION_VIEW, uri)
    }

    /**
     * Trades the code of the callback for tokens and stores them.
     */
    suspend fun getToken(code: String, redirectUri: String) {
        requestTokens(
            "grant_type" to "authorization_code",
            "code" to code,
            "redirect_uri" to redirectUri,
            "scope" to appScope
        )
    }

    /**
     * The access token, renewed first with the refresh token when it has expired. A refresh token
     * that Netatmo refuses ends the login: the tokens are cleared and the error is thrown.
     */
    suspend fun getValidAccessToken(): String {
        // Expiry is checked against the device clock; at or past expiresAt the tokens are renewed
        // before the token is returned.
        if (System.currentTimeMillis() >= expiresAt) {
            try {
                requestTokens(
                    "grant_type" to "refresh_token",
                    "refresh_token" to refreshToken
                )
            } catch (e: ClientRequestException) {
                // Only a 4xx refusal clears the tokens; network errors and 5xx responses pass up
                // unchanged and keep them, so a later call can retry.
                Log.w(TAG, "Refresh token refused", e)
                clearTokens()
                throw e
            }
        }
        // Read after any refresh, so the subclass's accessToken must reflect what storeTokens
        // saved.
        return accessToken
    }

    /**
     * The stations of the signed-in user; the one closest to [lat], [lon] is marked nearest.
     */
    suspend fun getStationInfo(lat: Double, lon: Double): StationInfo {
        val token = getValidAccessToken()
        val info = httpClient.get(stationInfoUrl) {
            bearerAuth(token)
            parameter("lat", lat.toString())
            parameter("lon", lon.toString())
        }.body<StationDataResponse>().body

        // Devices without coordinates count as infinitely far away; if no device has a position
        // the first one is marked, and an empty list marks nothing.
        info.devices.minByOrNull {
            DistanceHelper.getDistance(lat, lon, it.latitude, it.longitude) ?: Double.MAX_VALUE
        }?.isNearest = true
        return info
    }

    private suspend fun requestTokens(vararg fields: Pair<String, String>) {
        // The caller's fields come first, then the client id and secret, which every grant sends
        // in the form body.
        val tokens = httpClient.submitForm(TOKEN_URL, parameters {
            fields.forEach { append(it.first, it.second) }
            append("client_id", clientId)
            append("client_secret", clientSecret)
        }).body<TokenResponse>()

        // Example: expires_in 10800 received at clock time T stores T + 10,800,000 ms, three hours
        // later.
        storeTokens(
            tokens.refreshToken,
            tokens.accessToken,
            System.currentTimeMillis() + tokens.expiresIn * 1000
        )
    }

    /**
     * None of the three fields has a default, so an answer missing any of them fails decoding and
     * nothing is stored.
     */
    @Serializable
    private class TokenResponse(
        @SerialName("access_token")
        val accessToken: String,
        @SerialName("refresh_token")
        val refreshToken: String,
        @SerialName("expires_in")
        val expiresIn: Long
    )

    /**
     * The station data arrives wrapped under a body key, which getStationInfo unwraps.
     */
    @Serializable
    private class StationDataResponse(
        val body: StationInfo
    )
}
