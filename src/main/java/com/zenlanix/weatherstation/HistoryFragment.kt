/*
 * Builds the history settings screen and keeps three layout switches consistent: showing history
 * and showing radar exclude each other, and the switch-button option is usable only while one of
 * them is on. Without the pro entitlement, changes to radar, the switch button and the forecast
 * count go to SettingsActivity.blockIfNotDefault, whose result decides whether they are saved. A
 * reset entry flips a stored flag, and a custom preference type gets its own dialog.
 */
package com.zenlanix.weatherstation

import android.os.Bundle

import androidx.core.content.edit
import androidx.preference.Preference
import androidx.preference.PreferenceFragmentCompat
import androidx.preference.TwoStatePreference

import com.zenlanix.weatherstation.history.HistoryTypePreference
import com.zenlanix.weatherstation.history.HistoryTypePreferenceDialog
import com.zenlanix.weatherstation.upgrade.EntitlementsHelper

class HistoryFragment : PreferenceFragmentCompat() {
    override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
        setPreferencesFromResource(R.xml.pref_history, rootKey)

        val showHistory = findPreference<TwoStatePreference>("layout_show_history_key")
        val showRadar = findPreference<TwoStatePreference>("layout_show_radar_key")
        val showSwitchButton =  findPreference<TwoStatePreference>("layout_show_switch_button_key")
        val resetHistory = findPreference<Preference>("reset_history_key")
        val sharedPreferences = preferenceManager.sharedPreferences!!

        // The starting enabled state comes from stored values with history defaulting to on and
        // radar to off, so with nothing saved the option starts enabled, and with both saved as
        // false it starts disabled.
        showSwitchButton?.isEnabled = sharedPreferences.getBoolean("layout_show_history_key", true)
                || sharedPreferences.getBoolean("layout_show_radar_key", false)

        // Setting isChecked on the other switch here does not fire that switch's listener, so the
        // two handlers cannot trigger each other.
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
                // For non-pro users this early return skips the exclusion and enabling steps
                // below, so an accepted radar change leaves the history and switch-button states
                // untouched.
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

        resetHistory?.onPreferenceClickListener = Preference.OnPreferenceClickListener {
            val oldValue = sharedPreferences.getBoolean("reset_history_key", false)
            // toggling the stored value signals that a history reset was requested
            sharedPreferences.edit {
                putBoolean("reset_history_key", !oldValue)
            }
            // The entry is disabled after one click so a second tap cannot flip the flag back
            // while this screen is shown.
            it.isEnabled = false
            true
        }

        if (!EntitlementsHelper.hasProEntitlement) {
            findPreference<Preference?>("future_values_number_key")?.apply {
                this.onPreferenceChangeListener = Preference.OnPreferenceChangeListener { _, newValue ->
                    (activity as SettingsActivity).blockIfNotDefault(newValue!!, 0, R.string.pro_feature_forecasts_in_history)
                }
            }

            if (!EntitlementsHelper.hasProEntitlement) {
                showSwitchButton?.apply {
                    this.onPreferenceChangeListener = Preference.OnPreferenceChangeListener { _, newValue ->
                        (activity as SettingsActivity).blockIfNotDefault(newValue!!, 0, R.string.pro_feature_radar)
                    }
                }
            }
        }
    }

    override fun onDisplayPreferenceDialog(preference: Preference) {
        val tag = preference.key

        // A fragment already registered under this key's tag means the dialog is showing, so a
        // repeated request opens nothing.
        if (parentFragmentManager.findFragmentByTag(tag) != null) {
            return
        }

        if (preference is HistoryTypePreference) {
            val f = HistoryTypePreferenceDialog.newInstance(tag!!)
            f.setTargetFragment(this, 0)
            f.show(parentFragmentManager, tag)
        } else {
            super.onDisplayPreferenceDialog(preference)
        }
    }
}
