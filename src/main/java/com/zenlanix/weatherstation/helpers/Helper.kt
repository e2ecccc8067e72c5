/*
 * Small shared utilities: the app's locale, a null-tolerant average, first-letter capitalising, a
 * plain OK alert, and the mapping from the provider setting to the backend's provider name.
 */
package com.zenlanix.weatherstation.helpers

import android.app.AlertDialog
import android.content.Context
import java.util.Locale

object Helper {
    /**
     * The locale the app's resources use.
     */
    fun getLocale(context: Context): Locale {
        // The first entry of the configuration's locale list, which is the preferred one.
        return context.resources.configuration.locales[0]
    }

    /**
     * The mean of both values; when one is missing, the other one; null when both are.
     */
    fun getAverage(value1: Double?, value2: Double?): Double? {
        if (value1 == null) return value2
        if (value2 == null) return value1
        // For example, 10.0 and 14.0 give 12.0.
        return (value1 + value2) / 2
    }

    /**
     * "light rain" becomes "Light rain"; null gives an empty string.
     */
    fun capitalizeFirstLetter(text: String?): String {
        if (text.isNullOrEmpty()) return ""
        // uppercase() uses the invariant locale, so the first letter changes the same way on every
        // device.
        return text.substring(0, 1).uppercase() + text.substring(1)
    }

    fun showAlert(context: Context, message: String) {
        AlertDialog.Builder(context)
            .setMessage(message)
            .setPositiveButton(android.R.string.ok, null)
            .show()
    }

    fun showAlert(context: Context, messageId: Int) {
        showAlert(context, context.getString(messageId))
    }

    /**
     * The name under which the backend knows the provider chosen in "weather_data_provider_key";
     * an unknown value falls back to the default provider.
     */
    fun resolveApiType(dataProviderType: Int): String {
        // For example, 13 gives "dwd", and 0 or any other unlisted number gives "openweathermap".
        return when (dataProviderType) {
            2 -> "accuweather"
            4 -> "weatherapi"
            11 -> "noaa"
            13 -> "dwd"
            15 -> "visualcrossing"
            19 -> "weatherflow"
            else -> "openweathermap"
        }
    }
}
