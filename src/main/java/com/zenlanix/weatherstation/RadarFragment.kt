/*
 * Builds the radar settings screen with the same rules as the history screen for the shared layout
 * switches: history and radar exclude each other, and the switch-button option is enabled only
 * while one of them is on. For users without the pro entitlement, radar and switch-button changes
 * go through SettingsActivity.blockIfNotDefault, whose Boolean result decides whether the
 * preference library saves them.
 */
package com.zenlanix.weatherstation

import android.os.Bundle

import androidx.preference.Preference
import androidx.preference.PreferenceFragmentCompat
import androidx.preference.TwoStatePreference

import com.zenlanix.weatherstation.upgrade.EntitlementsHelper

class RadarFragment : PreferenceFragmentCompat() {
    override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
        setPreferencesFromResource(R.xml.pref_radar, rootKey)

        val showHistory = findPreference<TwoStatePreference>("layout_show_history_key")
        val showRadar = findPreference<TwoStatePreference>("layout_show_radar_key")
        val showSwitchButton =  findPreference<TwoStatePreference>("layout_show_switch_button_key")

        val sharedPreferences = preferenceManager.sharedPreferences!!

        // The defaults are history on and radar off, so with nothing saved the option starts
        // enabled.
        showSwitchButton?.isEnabled = sharedPreferences.getBoolean("layout_show_history_key", true)
                || sharedPreferences.getBoolean("layout_show_radar_key", false)

        showHistory?.onPreferenceChangeListener = Preference.OnPreferenceChangeListener { _, newValue ->
            if (newValue == true){
                showRadar?.isChecked = false
                showSwitchButton?.isEnabled = true
            } else {
                showSwitchButton?.isChecked = false
                showSwitchButton?.isEnabled = false
            }
            true
        }
        showRadar?.onPreferenceChangeListener = Preference.OnPreferenceChangeListener { _, newValue ->
            if (!EntitlementsHelper.hasProEntitlement){
                // Returning here skips the toggling below, so for non-pro users an accepted radar
                // change does not uncheck history or touch the switch button.
                return@OnPreferenceChangeListener (activity as SettingsActivity).blockIfNotDefault(newValue!!, 0, R.string.pro_feature_radar)
            }

            if (newValue == true){
                showHistory?.isChecked = false
                showSwitchButton?.isEnabled = true
            } else {
                showSwitchButton?.isChecked = false
                showSwitchButton?.isEnabled = false
            }
            true
        }

        if (!EntitlementsHelper.hasProEntitlement) {
            showSwitchButton?.onPreferenceChangeListener = Preference.OnPreferenceChangeListener { _, newValue ->
                (activity as SettingsActivity).blockIfNotDefault(newValue!!, 0, R.string.pro_feature_radar)
            }
        }
    }
}
