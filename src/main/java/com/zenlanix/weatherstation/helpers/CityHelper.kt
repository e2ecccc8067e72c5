/*
 * Moves a City between a Bundle, for saved state, and SharedPreferences, where it is kept as JSON
 * through parcelJson and City's serializer. updateCity runs after a weather update: it fills in
 * the city and saves it under the app's key, so the next read from preferences returns it.
 */
package com.zenlanix.weatherstation.helpers

import android.content.Context
import android.content.SharedPreferences
import android.location.Location
import android.os.Bundle
import androidx.preference.PreferenceManager
import com.zenlanix.weatherstation.json.City
import com.zenlanix.weatherstation.json.WeatherInfo
import com.zenlanix.weatherstation.json.parcelJson

/**
 * Keeps the city in a Bundle and in preferences. The app's city is stored under one key; a
 * widget's own city under the same key with the widget's suffix (its id).
 */
object CityHelper {
    private const val BUNDLE_KEY_CITY = "city"
    private const val PREFERENCES_KEY_CITY = "city_json"

    /**
     * The city of the bundle, marked as restored from it; null when the bundle holds none.
     */
    fun getCity(bundle: Bundle): City? {
        // The class loader is set before reading the Parcelable, so City's class can be found when
        // the bundle has been restored from a parcel.
        bundle.classLoader = City::class.java.classLoader
        @Suppress("DEPRECATION")
        val city = bundle.getParcelable<City>(BUNDLE_KEY_CITY) ?: return null
        // A copy, so the object that was put into the bundle is left as it was.
        return city.copy().also { it.restoredFromBundle = true }
    }

    fun storeCity(bundle: Bundle, city: City) {
        bundle.putParcelable(BUNDLE_KEY_CITY, city)
    }

    fun getCity(preferences: SharedPreferences, suffix: String = ""): City? {
        // A missing entry gives null. The suffix selects a widget's entry; "" selects the app's.
        val json = preferences.getString(PREFERENCES_KEY_CITY + suffix, null) ?: return null
        // Stored text that does not decode as a City throws instead of returning null.
        return parcelJson.decodeFromString(City.serializer(), json)
    }

    fun storeCity(preferences: SharedPreferences, city: City, suffix: String = "") {
        // apply writes to disk in the background, but the in-memory preferences already hold the
        // new value for the next getCity.
        preferences.edit().putString(PREFERENCES_KEY_CITY + suffix, parcelJson.encodeToString(City.serializer(), city))
            .apply()
    }

    /**
     * The city after a weather update: without a city (the position came from GPS) one is built
     * from the place the weather names, at the position and not manually set; a city without a
     * provider id takes the one of the weather. The result is stored as the app's city.
     */
    fun updateCity(context: Context, city: City?, location: Location, weatherInfo: WeatherInfo): City {
        // The new city takes the weather's id, name and country but the device's position from
        // location.
        val result = city ?: City(
            weatherInfo.cityId,
            weatherInfo.cityName,
            weatherInfo.country,
            location.latitude,
            location.longitude,
            false
        )
        // A given city without an id is changed in place, so the caller's object gets the id too.
        if (result.id == null) result.id = weatherInfo.cityId
        // Always stored under the app's key with no suffix, never under a widget's.
        storeCity(PreferenceManager.getDefaultSharedPreferences(context), result)
        return result
    }
}
