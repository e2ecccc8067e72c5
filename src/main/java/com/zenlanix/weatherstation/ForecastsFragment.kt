/*
 * Loads the forecast settings screen and, for users without the pro entitlement, attaches change
 * listeners to two preferences that route each new value through
 * SettingsActivity.blockIfNotDefault. The listener's Boolean result decides whether the preference
 * library stores the change, and the host activity must be SettingsActivity or the cast fails.
 */
package com.zenlanix.weatherstation

import android.os.Bundle

import androidx.preference.Preference
import androidx.preference.PreferenceFragmentCompat

import com.zenlanix.weatherstation.upgrade.EntitlementsHelper

class ForecastsFragment : PreferenceFragmentCompat() {
    override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
        setPreferencesFromResource(R.xml.pref_forecasts, rootKey)
        if (!EntitlementsHelper.hasProEntitlement) {
            findPreference<Preference>("forecast_interval_key")?.apply {
                // newValue is forced non-null, and each key passes its own number and message
                // resource.
                this.onPreferenceChangeListener = Preference.OnPreferenceChangeListener { _, newValue ->
                    (activity as SettingsActivity).blockIfNotDefault(newValue!!, 3, R.string.pro_feature_forecast_interval)
                }
            }
            findPreference<Preference>("future_values_number_key")?.apply {
                this.onPreferenceChangeListener = Preference.OnPreferenceChangeListener { _, newValue ->
                    (activity as SettingsActivity).blockIfNotDefault(newValue!!, 0, R.string.pro_feature_forecasts_in_history)
                }
            }
        }
    }
}
