/*
 * Base class for the Robolectric settings tests. It starts MainActivity and SettingsActivity as
 * the app does, walks the preference screens by tapping their entries, picks list values in their
 * dialogs and reads back the latest alert. Every step that can post work ends by idling the main
 * looper, so assertions see its effects. After each test, Purchases is set up again as a new
 * customer, and EntitlementsHelper refetches whenever entitlements change, so no test inherits
 * another's purchases.
 */
package com.zenlanix.weatherstation.settings

import android.content.Intent
import android.os.Looper
import android.provider.Settings
import android.view.View
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import androidx.preference.ListPreference
import androidx.preference.Preference
import androidx.preference.PreferenceFragmentCompat
import androidx.preference.PreferenceManager
import com.revenuecat.purchases.Purchases
import com.revenuecat.purchases.PurchasesConfiguration
import com.zenlanix.weatherstation.MainActivity
import com.zenlanix.weatherstation.R
import com.zenlanix.weatherstation.SettingsActivity
import com.zenlanix.weatherstation.upgrade.EntitlementsHelper
import org.junit.After
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog

/**
 * What the settings tests share: the screens started as MainActivity starts them, the preference
 * screens gone through by their entries, list values chosen in their dialogs.
 */
@RunWith(RobolectricTestRunner::class)
abstract class SettingsTestSupport {
    /**
     * Getters, looked up anew on each access.
     */
    val context get() = RuntimeEnvironment.getApplication()
    val preferences get() = PreferenceManager.getDefaultSharedPreferences(context)!!

    @After
    fun dropEntitlements() = entitle(null)

    /**
     * Runs every task queued on the main looper, including those posted by a tap or a dialog.
     */
    fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /** The main screen; the device has a screen brightness (the night dimming reads it). */
    fun startMain() = Robolectric.buildActivity(MainActivity::class.java).also {
        // Written before setup, which runs the main screen from creation through to resume.
        Settings.System.putInt(context.contentResolver, Settings.System.SCREEN_BRIGHTNESS, 128)
        it.setup()
        idle()
    }

    fun startSettings(): SettingsActivity {
        val intent = Intent(context, SettingsActivity::class.java)
            .putExtra("position", "48.1400; 11.5800").putExtra("themeResId", R.style.Black)
        return Robolectric.buildActivity(SettingsActivity::class.java, intent).setup().get().also { idle() }
    }

    fun screen(settings: SettingsActivity) =
        settings.supportFragmentManager.findFragmentById(R.id.settings_fragment) as PreferenceFragmentCompat

    /** Taps the entries [keys] one after the other, from the shown screen on; gives the screen reached. */
    fun open(settings: SettingsActivity, vararg keys: String): PreferenceFragmentCompat {
        for (key in keys) {
            tap(screen(settings), key)
        }
        return screen(settings)
    }

    fun tap(screen: PreferenceFragmentCompat, key: String) {
        screen.findPreference<Preference>(key)!!.performClick()
        idle()
    }

    fun back(settings: SettingsActivity) {
        settings.onBackPressed()
        idle()
    }

    /**
     * The newest DialogFragment among those of the screen's fragment manager, that is, the dialog
     * just opened by a tap.
     */
    fun dialog(screen: PreferenceFragmentCompat) =
        screen.parentFragmentManager.fragments.filterIsInstance<DialogFragment>().last().dialog!!

    /** Taps a list entry and picks the item of [value] in its dialog. */
    fun choose(screen: PreferenceFragmentCompat, key: String, value: String) {
        tap(screen, key)
        val list = (dialog(screen) as AlertDialog).listView
        // findIndexOfValue maps the value to its position in the list, which is also its row in
        // the dialog.
        val index = screen.findPreference<ListPreference>(key)!!.findIndexOfValue(value)
        list.performItemClick(list.getChildAt(index), index, 0)
        idle()
    }

    fun alertMessage() = shadowOf(ShadowAlertDialog.getLatestAlertDialog()).message.toString()

    fun visibility(activity: MainActivity, id: Int) = activity.findViewById<View>(id).visibility

    /** The customer gets [entitlement] (as after a purchase) or, with null, becomes a new one without any. */
    fun entitle(entitlement: String?) {
        if (entitlement == null) {
            // A fresh configuration gives a new customer without purchases.
            Purchases.configure(PurchasesConfiguration.Builder(context, "test").build())
        } else {
            Purchases.sharedInstance.grantEntitlement(entitlement)
        }
        // Reloads the entitlements into EntitlementsHelper so the app sees the change.
        EntitlementsHelper.fetchEntitlements(context)
    }
}
