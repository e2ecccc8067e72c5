/*
 * Reads and writes the layout editor's item list in SharedPreferences. Reading repairs what it
 * finds: duplicate items are removed, missing items are appended hidden, and anything unreadable
 * gives the defaults. Writing only fills an editor, which the caller must apply.
 */
package com.zenlanix.weatherstation.weatheritems

import android.content.SharedPreferences
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.Json

/**
 * Stores the layout editor's list of weather items (order, shown, new line) as JSON text under
 * [WEATHER_ITEMS_KEY], e.g. `[{"item":"WIND","enabled":true,"newLine":false},...]`.
 */
object PersistenceHelper {
    const val WEATHER_ITEMS_KEY = "weather_items_key"
    /** Changed with every store, so that MainActivity builds its ItemsFactory again. */
    const val LISTENER_TRIGGER_KEY = "pref_listener_trigger"

    /**
     * ignoreUnknownKeys lets lists stored with extra fields still be read.
     */
    private val json = Json { ignoreUnknownKeys = true }
    private val serializer = ListSerializer(ItemInfoElement.serializer())

    /**
     * Shown by default, in lines of two: wind and air pressure, humidity and precipitation
     * probability, the coming hour's precipitation.
     */
    fun getDefaultWeatherItemInfos(): List<ItemInfoElement> {
        val shown = listOf(
            WeatherItem.WIND, WeatherItem.AIR_PRESSURE, WeatherItem.HUMIDITY_OUT,
            WeatherItem.PRECIP_PROBABILITY, WeatherItem.PRECIP_MINUTELY
        )
        return WeatherItem.values().mapTo(ArrayList()) {
            // Only HUMIDITY_OUT and PRECIP_MINUTELY carry the new line flag. WIND starts the first
            // line anyway, because it is the first shown item.
            ItemInfoElement(it, it in shown, it == WeatherItem.HUMIDITY_OUT || it == WeatherItem.PRECIP_MINUTELY)
        }
    }

    /**
     * The stored list, or the defaults when nothing (or nothing readable) is stored. Items that the
     * stored list does not hold (added in a later version) follow it, hidden. The list may be
     * changed in place.
     */
    fun getWeatherItemInfos(preferences: SharedPreferences): List<ItemInfoElement> {
        val stored = preferences.getString(WEATHER_ITEMS_KEY, null) ?: return getDefaultWeatherItemInfos()
        val infos = try {
            // distinctBy keeps the first entry of each item, so a duplicated item keeps its first
            // position and flags.
            json.decodeFromString(serializer, stored).distinctBy { it.item }.toMutableList()
        } catch (e: IllegalArgumentException) {
            // kotlinx.serialization errors are IllegalArgumentExceptions, so malformed JSON or an
            // item name with no matching entry gives the whole default list.
            return getDefaultWeatherItemInfos()
        }
        for (item in WeatherItem.values()) {
            // Missing items are appended in enum order, hidden and without a line break, so they
            // do not change the panel.
            if (infos.none { it.item == item }) infos.add(ItemInfoElement(item, false, false))
        }
        return infos
    }

    /**
     * Writes [infos] into an editor of [preferences] and returns it: the caller adds what it stores
     * with them and applies it.
     */
    fun storeWeatherItemInfos(
        preferences: SharedPreferences,
        infos: List<ItemInfoElement>
    ): SharedPreferences.Editor {
        // The trigger counter goes up on every store, so even storing an unchanged list changes
        // one stored value.
        return preferences.edit()
            .putString(WEATHER_ITEMS_KEY, json.encodeToString(serializer, infos))
            .putInt(LISTENER_TRIGGER_KEY, preferences.getInt(LISTENER_TRIGGER_KEY, 0) + 1)
    }
}
