/*
 * Loads the temperature settings screen, routes temperature mode changes through
 * SettingsActivity.blockIfNotDefault for users without the pro entitlement, and enables the
 * inside-temperature option only when a stored flag is set.
 */
package com.zenlanix.weatherstation

import android.os.Bundle

import androidx.preference.Preference
import androidx.preference.PreferenceFragmentCompat

import com.zenlanix.weatherstation.upgrade.EntitlementsHelper

class TemperatureFragment : PreferenceFragmentCompat() {
    override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
        setPreferencesFromResource(R.xml.pref_temperature, rootKey)

        if (!EntitlementsHelper.hasProEntitlement) {
            findPreference<Preference>("temperature_mode_key")?.apply {
                this.onPreferenceChangeListener = Preference.OnPreferenceChangeListener { _, newValue ->
                    (activity as SettingsActivity).blockIfNotDefault(newValue!!, 0, R.string.pro_feature_apparent_temperature)
                }
            }
        }

        val sp = preferenceManager.sharedPreferences!!
        // The flag is read once when the screen is built and is false when unset, so the option
        // starts disabled and does not follow later changes to the flag while this screen is
        // shown.
        val netatmoEnabled = sp.getBoolean("pref_netatmo_enabled", false)
        findPreference<Preference>("show_inside_temp_key")?.apply {
            isEnabled = netatmoEnabled
        }
    }
}
