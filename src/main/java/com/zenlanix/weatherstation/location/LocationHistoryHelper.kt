/*
 * Stores the city search history as one JSON list in the default shared preferences. addToHistory
 * reads the list with getHistory and puts the new place first, without its earlier copy. It then
 * trims the list to MAX_ENTRIES and writes it back. getHistory decodes that string and falls back
 * to an empty list.
 */
package com.zenlanix.weatherstation.location

import android.content.Context
import androidx.preference.PreferenceManager
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json

/**
 * Keeps the places picked last in the city search (a pro feature), newest first, so that
 * [AutocompleteAdapter] can offer them before the service's suggestions.
 */
object LocationHistoryHelper {
    private const val PREF_KEY = "location_history"
    private const val MAX_ENTRIES = 10

    private val json = Json { ignoreUnknownKeys = true }

    fun getHistory(context: Context): List<Suggestion> {
        val stored = PreferenceManager.getDefaultSharedPreferences(context).getString(PREF_KEY, null)
            ?: return emptyList()
        // An unreadable entry only costs the history, never the search.
        return try {
            json.decodeFromString<List<Suggestion>>(stored)
        } catch (e: Exception) {
            emptyList()
        }
    }

    /**
     * Puts [suggestion] first. An earlier entry for the same place is dropped, and only the newest
     * MAX_ENTRIES are kept.
     */
    fun addToHistory(context: Context, suggestion: Suggestion) {
        // Example: with ten places stored, picking one of them moves it to the front and keeps
        // ten; picking a new place drops the oldest.
        val history = listOf(suggestion) + getHistory(context).filter { it.locationId != suggestion.locationId }
        PreferenceManager.getDefaultSharedPreferences(context).edit()
            .putString(PREF_KEY, json.encodeToString(history.take(MAX_ENTRIES)))
            .apply()
    }
}
