/*
 * Supplies NetatmoHttpClient with its station URL, its credentials from string resources and token
 * storage in the default shared preferences. storeTokens writes the tokens and clearTokens removes
 * them. The getters read preferences on every access, so isLoggedIn and isLoggedInAndValid reflect
 * the latest stored state.
 */
package com.zenlanix.weatherstation.netatmo

import android.content.Context
import android.content.SharedPreferences

import androidx.preference.PreferenceManager

import com.zenlanix.weatherstation.R
import com.zenlanix.weatherstation.netatmo.api.NetatmoHttpClient

import io.ktor.http.Url

class NetatmoClient(
    context: Context
) :
    NetatmoHttpClient(context) {

    companion object {

        private const val TAG = "NetatmoClient"

        /**
         * Preference keys shared by storeTokens, clearTokens and the token getters. Renaming one
         * leaves tokens that were already stored unreadable.
         */
        const val KEY_REFRESH_TOKEN = "refresh_token"
        const val KEY_ACCESS_TOKEN = "access_token"
        const val KEY_EXPIRES_AT = "expires_at"
    }

    override val stationInfoUrl: Url = Url(context.getString(R.string.netatmo_station_data_url))
    private var sharedPreferences: SharedPreferences

    init {
        sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context)
    }

    override val clientId: String
        get() = context.getString(R.string.client_id)

    override val clientSecret: String
        get() = context.getString(R.string.client_secret)

    override val appScope: String
        get() = context.getString(R.string.app_scope)


    /**
     * The preference enabled must be true as well as the token data.
     */
    fun isLoggedIn(): Boolean {
        // A missing token reads as an empty string, so tokens that were never stored or were
        // cleared count as logged out.
        return enabled && accessToken != "" && refreshToken != ""
    }

    fun isLoggedInAndValid(): Boolean {
        // expiresAt is compared with currentTimeMillis, so it holds epoch milliseconds. A missing
        // value reads as 0 and always counts as expired.
        return isLoggedIn() && System.currentTimeMillis() < expiresAt
    }

    override fun storeTokens(refreshToken: String, accessToken: String, expiresAt: Long) {

        val editor: SharedPreferences.Editor = sharedPreferences.edit()
        editor.putString(KEY_REFRESH_TOKEN, refreshToken)
        editor.putString(KEY_ACCESS_TOKEN, accessToken)
        editor.putLong(KEY_EXPIRES_AT, expiresAt)
        // apply writes to disk in the background, but the in-memory preferences change at once, so
        // the getters see the new tokens immediately.
        editor.apply()
    }

    override fun clearTokens() {
        val editor: SharedPreferences.Editor = sharedPreferences.edit()
        editor.remove(KEY_REFRESH_TOKEN)
        editor.remove(KEY_ACCESS_TOKEN)
        editor.remove(KEY_EXPIRES_AT)
        editor.apply()
    }

    val enabled: Boolean
        get() = sharedPreferences.getBoolean("pref_netatmo_enabled", false)

    override val refreshToken: String
        get() = sharedPreferences.getString(KEY_REFRESH_TOKEN, "")!!

    override val accessToken: String
        get() = sharedPreferences.getString(KEY_ACCESS_TOKEN, "")!!

    override val expiresAt: Long
        get() = sharedPreferences.getLong(KEY_EXPIRES_AT, 0)
}
