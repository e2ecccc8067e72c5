/*
 * Hosts the preference screens in one fragment container: onCreate puts the root screen there, and
 * onPreferenceStartFragment swaps in the sub-screen that a preference names, pushing one
 * back-stack entry per step. The activity listens to the default shared preferences from onCreate
 * to onDestroy. It recreates itself when the stored theme maps to a style other than the one in
 * its intent. Its fragments reach back to it by casting their activity and use its intent extras,
 * blockIfNotDefault, showAlert and themedIntent; the plain sub-screens only load their XML.
 */
package com.zenlanix.weatherstation

import android.app.AlertDialog
import android.content.Intent
import android.content.SharedPreferences
import android.os.Bundle

import androidx.appcompat.app.AppCompatActivity
import androidx.preference.Preference
import androidx.preference.PreferenceFragmentCompat
import androidx.preference.PreferenceManager

import com.zenlanix.weatherstation.helpers.BillingHelper
import com.zenlanix.weatherstation.helpers.PreferencesHelper
import com.zenlanix.weatherstation.settings.TimePreference
import com.zenlanix.weatherstation.settings.TimePreferenceDialog
import com.zenlanix.weatherstation.support.SupportActivity
import com.zenlanix.weatherstation.upgrade.EntitlementsHelper
import com.zenlanix.weatherstation.upgrade.UpgradeActivity
import com.zenlanix.weatherstation.weatheritems.LayoutEditorActivity
import com.zenlanix.weatherstation.whatsnew.WhatsNewHelper

/**
 * The settings: pref_all first, each sub-screen in place of it (back returns). Started by MainActivity
 * with the extras "themeResId" (the main screen's theme) and "position" (the coordinates as text).
 */
class SettingsActivity : AppCompatActivity(), PreferenceFragmentCompat.OnPreferenceStartFragmentCallback,
    SharedPreferences.OnSharedPreferenceChangeListener {

    override fun onCreate(savedInstanceState: Bundle?) {
        // The theme must be set before the views are inflated.
        val themeResId = intent.getIntExtra("themeResId", 0)
        // An absent extra reads as 0, so the activity keeps the theme it is declared with; after
        // recreate() this reads the extra that onSharedPreferenceChanged updated.
        if (themeResId != 0) setTheme(themeResId)
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_settings)
        // After recreation the fragment manager restores the shown screens itself.
        if (savedInstanceState == null) {
            supportFragmentManager.beginTransaction()
                .replace(R.id.settings_fragment, MainFragment())
                .commit()
        }
        // Registered here and removed in onDestroy, so theme changes are heard for this instance's
        // whole life, also while a sub-screen or another activity is on top.
        PreferenceManager.getDefaultSharedPreferences(this).registerOnSharedPreferenceChangeListener(this)
    }

    override fun onDestroy() {
        PreferenceManager.getDefaultSharedPreferences(this).unregisterOnSharedPreferenceChangeListener(this)
        super.onDestroy()
    }

    override fun onPreferenceStartFragment(caller: PreferenceFragmentCompat, pref: Preference): Boolean {
        // The preference must name a fragment class, or the !! throws; the class is built by the
        // fragment factory through its no-argument constructor, and the preference's extras become
        // its arguments.
        val fragment = supportFragmentManager.fragmentFactory.instantiate(classLoader, pref.fragment!!)
        fragment.arguments = pref.extras
        // The back-stack entry is named by the preference key; back pops it and shows the previous
        // screen again.
        supportFragmentManager.beginTransaction()
            .replace(R.id.settings_fragment, fragment)
            .addToBackStack(pref.key)
            .commit()
        // Returning true tells the calling screen the switch is done here, so it does not open the
        // fragment itself.
        return true
    }

    // A new theme shows here at once as well; the main screen recreates itself from its own listener.
    // (The display screen stores its default when nothing is stored yet: that is no new theme.)
    override fun onSharedPreferenceChanged(sharedPreferences: SharedPreferences?, key: String?) {
        // The listener hears every key of the default preferences, but only the theme key matters
        // here.
        if (key == "theme_key" && sharedPreferences != null) {
            val themeResId = getThemeResId(sharedPreferences)
            // A write that maps to the style already in the intent stops here, so an unchanged
            // theme never recreates the screen.
            if (themeResId != intent.getIntExtra("themeResId", 0)) {
                // recreate() keeps this intent, so the new extra reaches onCreate and its
                // setTheme.
                intent.putExtra("themeResId", themeResId)
                recreate()
            }
        }
    }

    /**
     * The change listener's answer for a pro-only setting: with the pro entitlement every value is
     * stored; without it only [default] is (a switch counts as 1 when on, 0 when off, a list value is
     * its number), any other value is refused and an alert tells why with [messageId].
     */
    fun blockIfNotDefault(newValue: Any, default: Int, messageId: Int): Boolean {
        if (EntitlementsHelper.hasProEntitlement) return true
        // Example: a switch turned on with default 0 gives 1, and a list value "2" gives 2; a text
        // that is not a number gives null, which never equals default, so it is always refused.
        val value = when (newValue) {
            is Boolean -> if (newValue) 1 else 0
            is Number -> newValue.toInt()
            else -> newValue.toString().toIntOrNull()
        }
        if (value == default) return true
        showAlert(messageId)
        // The caller's change listener returns this, and false keeps the stored value unchanged.
        return false
    }

    private fun showAlert(messageId: Int) {
        AlertDialog.Builder(this)
            .setMessage(messageId)
            .setPositiveButton(android.R.string.ok, null)
            .setCancelable(true)
            .show()
    }

    private fun getThemeResId(preferences: SharedPreferences): Int {
        // A missing value counts as 2; 0 maps to Colorful, 1 to Dark, and 2 or any other number to
        // Black.
        return when (PreferencesHelper.getIntAsStringOrSetDefault(preferences, "theme_key", 2)) {
            0 -> R.style.Colorful
            1 -> R.style.Dark
            else -> R.style.Black
        }
    }

    // The screens that MainActivity too starts with its theme get the same extra from here.
    private fun themedIntent(cls: Class<*>): Intent {
        // Without the extra this falls back to Black, the style that getThemeResId gives for the
        // default 2, whereas onCreate then sets no theme at all.
        return Intent(this, cls).putExtra("themeResId", intent.getIntExtra("themeResId", R.style.Black))
    }

    /**
     * The first screen: its plain entries open the station screens, the weather items editor, the
     * upgrade and support screens and What's New; the sub-screens are opened by their fragment names.
     */
    class MainFragment : PreferenceFragmentCompat() {
        override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
            setPreferencesFromResource(R.xml.pref_all, rootKey)
            // The cast throws ClassCastException if this screen is hosted by another activity.
            val settings = activity as SettingsActivity

            // Without the extra the summary is set to null.
            findPreference<Preference>("position_key")?.summary = settings.intent.getStringExtra("position")
            findPreference<Preference>("version_key")?.summary = BuildConfig.VERSION_NAME

            // Refreshing more often than the standard period needs the premium entitlement (as
            // EntitlementsHelper.ensureValidValues keeps it).
            findPreference<Preference>("refresh_frequency_key")?.onPreferenceChangeListener =
                Preference.OnPreferenceChangeListener { _, newValue ->
                    val minutes = newValue.toString().toInt()
                    // The list values must be whole-number strings, since toInt throws on anything
                    // else; returning false keeps the old frequency.
                    if (EntitlementsHelper.hasPremiumEntitlement || minutes >= MainActivity.REFRESH_MINUTES_STANDARD) {
                        true
                    } else {
                        settings.showAlert(R.string.premium_feature_frequent_updates)
                        false
                    }
                }

            // Each onClick lambda runs at click time, so the intent is built fresh then; the three
            // station logins get a plain intent without the theme extra.
            onClick("netatmo_key") {
                Intent(settings, com.zenlanix.weatherstation.netatmo.LoginActivity::class.java)
            }
            onClick("weather_flow_key") {
                Intent(settings, com.zenlanix.weatherstation.weatherflow.LoginActivity::class.java)
            }
            onClick("wunderground_key") {
                Intent(settings, com.zenlanix.weatherstation.wunderground.LoginActivity::class.java)
            }
            onClick("weather_items_key") {
                settings.themedIntent(LayoutEditorActivity::class.java)
            }
            // Where billing is not supported, the Buy Pro screen is shown instead (as on the main screen).
            onClick("upgrade_key") {
                // The billing check runs on each click, not once when the screen is built.
                settings.themedIntent(
                    if (BillingHelper.isBillingSupported()) UpgradeActivity::class.java else BuyProActivity::class.java
                )
            }
            onClick("support_key") {
                // The provider is read on each click, with 0 passed as its default.
                val preferences = preferenceManager.sharedPreferences!!
                Intent(settings, SupportActivity::class.java)
                    .putExtra("position", settings.intent.getStringExtra("position"))
                    .putExtra(
                        "weather_data_provider_key",
                        PreferencesHelper.getIntAsStringOrSetDefault(preferences, "weather_data_provider_key", 0)
                    )
            }
            findPreference<Preference>("whats_new_key")?.onPreferenceClickListener =
                Preference.OnPreferenceClickListener {
                    WhatsNewHelper.showWhatsNewDialog(requireContext())
                    true
                }
        }

        private fun onClick(key: String, intent: () -> Intent) {
            // A key that is missing from the loaded XML is skipped without error.
            findPreference<Preference>(key)?.onPreferenceClickListener = Preference.OnPreferenceClickListener {
                startActivity(intent())
                true
            }
        }
    }

    /**
     * This screen and those below are opened by class name from onPreferenceStartFragment, so each
     * must stay a public nested class with a no-argument constructor.
     */
    class UnitsFragment : PreferenceFragmentCompat() {
        override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
            setPreferencesFromResource(R.xml.pref_units, rootKey)
        }
    }

    class PressureFragment : PreferenceFragmentCompat() {
        override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
            setPreferencesFromResource(R.xml.pref_pressure, rootKey)
        }
    }

    class WindFragment : PreferenceFragmentCompat() {
        override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
            setPreferencesFromResource(R.xml.pref_wind, rootKey)
        }
    }

    class DistanceFragment : PreferenceFragmentCompat() {
        override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
            setPreferencesFromResource(R.xml.pref_distance, rootKey)
        }
    }

    class ClockFragment : PreferenceFragmentCompat() {
        override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
            setPreferencesFromResource(R.xml.pref_clock, rootKey)
        }
    }

    class DisplayFragment : PreferenceFragmentCompat() {
        override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
            setPreferencesFromResource(R.xml.pref_display, rootKey)
        }

        override fun onDisplayPreferenceDialog(preference: Preference) {
            // The same guard as HistoryFragment's: an open picker is not shown twice.
            if (parentFragmentManager.findFragmentByTag(preference.key) != null) return
            // Time preferences get TimePreferenceDialog; every other dialog preference takes the
            // standard path.
            if (preference is TimePreference) {
                val dialog = TimePreferenceDialog.newInstance(preference.key)
                // The target fragment is set so the dialog can reach this screen; the call is
                // deprecated, hence the suppression.
                @Suppress("DEPRECATION")
                dialog.setTargetFragment(this, 0)
                // Shown on the parent manager under the preference key, which is the tag the guard
                // above looks for.
                dialog.show(parentFragmentManager, preference.key)
            } else {
                super.onDisplayPreferenceDialog(preference)
            }
        }
    }
}
