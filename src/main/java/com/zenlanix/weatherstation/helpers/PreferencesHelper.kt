/*
 * Reads integer and boolean settings from SharedPreferences and writes the given default back for
 * a key that has no value yet. Each getter checks contains() first. A missing key is stored with
 * apply(), which updates the in-memory preferences at once and writes the file in the background,
 * and the default is returned without reading it back. An existing key is read with its own type.
 */
package com.zenlanix.weatherstation.helpers

import android.content.SharedPreferences

/**
 * Reads a preference; a missing one is stored with the default, which is returned, so that the
 * settings screens show the value in use.
 */
object PreferencesHelper {
    fun getBooleanOrSetDefault(preferences: SharedPreferences, key: String, default: Boolean): Boolean {
        if (!preferences.contains(key)) {
            preferences.edit().putBoolean(key, default).apply()
            return default
        }
        return preferences.getBoolean(key, default)
    }

    fun getIntOrSetDefault(preferences: SharedPreferences, key: String, default: Int): Int {
        if (!preferences.contains(key)) {
            preferences.edit().putInt(key, default).apply()
            return default
        }
        return preferences.getInt(key, default)
    }

    /**
     * List preferences keep their values as strings, e.g. "3". A stored value that is not a
     * number throws NumberFormatException.
     */
    fun getIntAsStringOrSetDefault(preferences: SharedPreferences, key: String, default: Int): Int {
        if (!preferences.contains(key)) {
            preferences.edit().putString(key, default.toString()).apply()
            return default
        }
        // The key exists here, so the null default only stands for the case already handled above;
        // a stored "2" gives 2.
        return preferences.getString(key, null)!!.toInt()
    }
}
