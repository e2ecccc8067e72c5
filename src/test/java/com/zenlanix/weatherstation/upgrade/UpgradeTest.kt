/*
 * Checks the upgrade, restore and buy-pro screens, with billing initialized before each test and
 * entitlements granted on the shared Purchases instance. openUpgrade reaches UpgradeActivity the
 * way a user does: it builds the main screen, taps its upgrade button and launches the intent that
 * tap records. Offering rows are found by view tags built from a product id, and assertRow
 * compares a row's title, price and button state. grant refetches entitlements after granting, so
 * it has to run before openUpgrade for the screen to show them.
 */
package com.zenlanix.weatherstation.upgrade

import android.app.Activity
import android.content.Intent
import android.provider.Settings
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import androidx.preference.PreferenceManager
import com.revenuecat.purchases.Purchases
import com.zenlanix.weatherstation.BuyProActivity
import com.zenlanix.weatherstation.MainActivity
import com.zenlanix.weatherstation.R
import com.zenlanix.weatherstation.helpers.BillingHelper
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import stubserver.StubServer
import java.util.Date

@RunWith(RobolectricTestRunner::class)
class UpgradeTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * A getter rather than a stored value, so the default preferences are looked up every time
     * they are read.
     */
    private val prefs get() = PreferenceManager.getDefaultSharedPreferences(app)
    /**
     * The dollar sign stays literal because a digit cannot start a Kotlin string template; the
     * result is "$1.99/" followed by the localized month label.
     */
    private val monthly get() = "$1.99/" + app.getString(R.string.label_month)

    /**
     * The callback is empty, so whatever billing reports when it finishes has no effect on the
     * test.
     */
    @Before
    fun setUp() {
        // The billing check the splash screen makes at start.
        BillingHelper.initialize(app) {}
    }

    /**
     * Every named entitlement gets the same expiration, where null means it never expires. The
     * refetch afterwards is what updates EntitlementsHelper. A call with no names still refetches.
     */
    private fun grant(vararg entitlements: String, expiration: Date? = null) {
        entitlements.forEach { Purchases.sharedInstance.grantEntitlement(it, expiration) }
        EntitlementsHelper.fetchEntitlements(app)
    }

    /**
     * Searches the whole window's view tree by tag, so rows built at run time are found without
     * resource ids.
     */
    private fun <T : View> Activity.tagged(tag: String): T = window.decorView.findViewWithTag(tag)

    /**
     * One row is three tagged views, for example id "premium_sub" gives "title_premium_sub",
     * "price_premium_sub" and "button_premium_sub".
     */
    private fun Activity.assertRow(id: String, title: String, price: String, buyable: Boolean) {
        assertEquals(title, tagged<TextView>("title_$id").text.toString())
        assertEquals(price, tagged<TextView>("price_$id").text.toString())
        val button = tagged<Button>("button_$id")
        assertEquals(buyable, button.isEnabled)
        // The button label is checked only on UpgradeActivity: the buy label when buyable, the
        // purchased label otherwise. On other activities only the enabled state is compared.
        if (this is UpgradeActivity) {
            assertEquals(app.getString(if (buyable) R.string.in_app_buy else R.string.in_app_purchased), button.text)
        }
    }

    /** Taps the main screen's upgrade button and opens the screen it starts. */
    private fun openUpgrade(): UpgradeActivity {
        // The server is started before MainActivity is built, so it is already running while the
        // main screen sets up.
        StubServer.start()
        // A device has a brightness setting; Robolectric's has none until set.
        Settings.System.putInt(app.contentResolver, Settings.System.SCREEN_BRIGHTNESS, 128)
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        main.findViewById<View>(R.id.upgrade_button).performClick()
        // The tap has to record a start of UpgradeActivity. Building the screen from that same
        // intent gives it the extras the main screen sent.
        val intent = shadowOf(main).nextStartedActivity
        assertEquals(UpgradeActivity::class.java.name, intent.component!!.className)
        return Robolectric.buildActivity(UpgradeActivity::class.java, intent).setup().get()
    }

    /**
     * Reads the most recent dialog, so it is called only after a click that opens one.
     */
    private fun dialogMessage() =
        ShadowDialog.getLatestDialog().findViewById<TextView>(android.R.id.message).text.toString()

    @Test
    fun unpaidUpgradeScreenShowsTheOffering() {
        val upgrade = openUpgrade()

        // A hidden wait indicator and a visible container show that the offering finished loading
        // during setup.
        assertEquals(View.GONE, upgrade.findViewById<View>(R.id.please_wait).visibility)
        assertEquals(View.VISIBLE, upgrade.findViewById<View>(R.id.in_app_container).visibility)
        upgrade.assertRow("premium_sub", "Premium", monthly, buyable = true)
        // The three products other than premium_sub show this string as their price, and their
        // buttons stay disabled.
        val purchased = app.getString(R.string.dummy_generic_value)
        upgrade.assertRow("button", app.getString(R.string.upgrade_fake_product_button), purchased, false)
        upgrade.assertRow("pro_sub", app.getString(R.string.upgrade_fake_product_pro_sub), purchased, false)
        upgrade.assertRow("pro_lifetime", app.getString(R.string.upgrade_fake_product_pro_lifetime), purchased, false)
    }

    @Test
    fun buyingFailsAndNothingChanges() {
        val upgrade = openUpgrade()
        // toMap takes a copy, so later writes cannot change the snapshot that is compared
        // afterwards.
        val settings = prefs.all.toMap()

        // After the tap the row stays buyable, no premium entitlement appears, the preferences are
        // unchanged and no dialog opens.
        upgrade.tagged<Button>("button_premium_sub").performClick()

        upgrade.assertRow("premium_sub", "Premium", monthly, buyable = true)
        assertFalse(EntitlementsHelper.hasPremiumEntitlement)
        assertEquals(settings, prefs.all)
        assertNull(ShadowDialog.getLatestDialog())
    }

    @Test
    fun restoreShowsZeroEntitlements() {
        val upgrade = openUpgrade()
        // Saved so the test can check that a restore with nothing held leaves this setting
        // untouched.
        val refresh = prefs.getString("refresh_frequency_key", null)

        upgrade.findViewById<View>(R.id.fix_purchases_button).performClick()

        // The expected text is the restored message with a count of 0, a blank line, then the app
        // user id.
        assertEquals(
            String.format(app.getString(R.string.upgrade_entitlements_restored), 0) +
                "\n\nApp user ID: ${EntitlementsHelper.appUserId}",
            dialogMessage()
        )
        assertEquals(View.GONE, upgrade.findViewById<View>(R.id.fix_purchases_loading_indicator).visibility)
        assertTrue(prefs.getBoolean("isUpdateRequired", false))
        assertEquals(refresh, prefs.getString("refresh_frequency_key", null))
        upgrade.assertRow("premium_sub", "Premium", monthly, buyable = true)
    }

    @Test
    fun grantedPremiumShowsPurchasedAndStoresFastRefresh() {
        // No expiration, so this entitlement is held.
        grant("premium")
        // An expired entitlement is neither held nor listed.
        grant("pro", expiration = Date(System.currentTimeMillis() - 60_000))
        val upgrade = openUpgrade()
        upgrade.assertRow("premium_sub", "Premium", app.getString(R.string.dummy_generic_value), buyable = false)

        upgrade.findViewById<View>(R.id.fix_purchases_button).performClick()

        val message = dialogMessage()
        // The count is 1 because premium is held and the expired pro entitlement is not counted.
        assertTrue(message, message.startsWith(String.format(app.getString(R.string.upgrade_entitlements_restored), 1)))
        assertTrue(message, message.contains("\n  premium: purchased at ") && message.contains("expiration: never"))
        assertFalse(message, message.contains("pro:"))
        // Holding premium makes the restore store a refresh frequency of "15". Contrast the test
        // above, where the value stayed as it was.
        assertEquals("15", prefs.getString("refresh_frequency_key", null))
        assertFalse(EntitlementsHelper.hasProEntitlement)
    }

    @Test
    fun settingsNeedingAnEntitlementAreResetWithoutIt() {
        // Four string settings plus two booleans. Without entitlements ensureValidValues moves
        // each one, for example forecast interval "1" to "3", refresh "15" to "30", radar true to
        // false and history false to true.
        val stored = mapOf("forecast_interval_key" to "1", "future_values_number_key" to "6",
            "temperature_mode_key" to "2", "refresh_frequency_key" to "15")
        // All six values are written in one synchronous commit, so ensureValidValues sees all of
        // them.
        fun store() = prefs.edit().apply { stored.forEach { (k, v) -> putString(k, v) } }
            .putBoolean("layout_show_radar_key", true).putBoolean("layout_show_history_key", false).commit()

        store()
        EntitlementsHelper.ensureValidValues(app)
        assertEquals(mapOf("forecast_interval_key" to "3", "future_values_number_key" to "0",
            "temperature_mode_key" to "0", "refresh_frequency_key" to "30",
            "layout_show_radar_key" to false, "layout_show_history_key" to true), prefs.all)

        // With both entitlements the same values survive unchanged. Comparing against the whole of
        // prefs.all also shows that no key was added.
        grant("pro", "premium")
        store()
        EntitlementsHelper.ensureValidValues(app)
        assertEquals(stored + mapOf("layout_show_radar_key" to true, "layout_show_history_key" to false), prefs.all)
    }

    @Test
    fun buyProOpensTheStorePage() {
        // BuyProActivity is started with the theme resource it reads from the "themeResId" extra.
        val intent = Intent(app, BuyProActivity::class.java).putExtra("themeResId", R.style.Dark)
        val buyPro = Robolectric.buildActivity(BuyProActivity::class.java, intent).setup().get()

        // The badge tap has to start an ACTION_VIEW whose data names the pro package, and it has
        // to finish the activity.
        buyPro.findViewById<View>(R.id.appstore_badge).performClick()

        val store = shadowOf(buyPro).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, store.action)
        assertTrue(store.dataString, store.dataString!!.contains("com.example.weatherstationpro"))
        assertTrue(buyPro.isFinishing)
    }

    @Test
    fun upgradeScreen2ShowsItsOffering() {
        // UpgradeActivity2 is built directly, without the main screen, so assertRow compares only
        // the title, price and enabled state here.
        val upgrade = Robolectric.buildActivity(UpgradeActivity2::class.java).setup().get()

        upgrade.assertRow("premium_sub", "Premium", monthly, buyable = true)
        upgrade.assertRow("pro_sub", app.getString(R.string.upgrade_fake_product_pro_sub),
            app.getString(R.string.dummy_generic_value), buyable = false)
        // Reads the resource id the check box drawable was created from. A blank box means buyable
        // and a ticked box means purchased.
        fun box(id: String) = shadowOf(upgrade.tagged<ImageView>("purchased_$id").drawable).createdFromResId
        assertEquals(R.drawable.ic_outline_check_box_outline_blank_24, box("premium_sub"))
        assertEquals(R.drawable.ic_outline_check_box_24, box("pro_sub"))
        assertEquals(View.GONE, upgrade.findViewById<View>(R.id.text_billing_not_supported).visibility)
    }
}
