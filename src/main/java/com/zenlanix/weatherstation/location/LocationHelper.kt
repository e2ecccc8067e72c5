/*
 * Builds the intent that opens AutocompleteActivity and turns the extras of its result back into a
 * City through CityHelper. A result intent without extras gives null.
 */
package com.zenlanix.weatherstation.location

import android.app.Activity
import android.content.Intent
import com.zenlanix.weatherstation.helpers.CityHelper
import com.zenlanix.weatherstation.json.City

/**
 * Opens the city search and reads the chosen city from its result.
 * The activity is only used when an intent is made, so this may be built before its onCreate.
 */
class LocationHelper(private val activity: Activity) {

    fun createIntent(): Intent = Intent(activity, AutocompleteActivity::class.java)

    /**
     * The city the search returned, or null when the result holds none.
     */
    fun getResult(intent: Intent): City? = intent.extras?.let { CityHelper.getCity(it) }
}
