/*
 * Presents upgrade offers and keeps the screen in step with entitlement state. onCreate shows a
 * waiting indicator, then either fills the in-app container from RevenueCat offerings or, on a
 * fetch error or without billing support, falls back to a container whose button opens
 * BuyProActivity. Product views are found by tags built from an identifier, so the setUp and
 * setPurchased helpers depend on the layout carrying matching tags. After a purchase or restore,
 * EntitlementsHelper refreshes entitlements and synchronizeView marks owned products and writes
 * related preferences, while isRunning, toggled in onResume and onPause, limits restore dialogs to
 * a foregrounded activity.
 */
package com.zenlanix.weatherstation.upgrade

import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.View
import android.widget.Button
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.preference.PreferenceManager
import com.zenlanix.weatherstation.BuyProActivity
import com.zenlanix.weatherstation.R
import com.zenlanix.weatherstation.databinding.ActivityUpgradeBinding
import com.zenlanix.weatherstation.helpers.BillingHelper
import com.zenlanix.weatherstation.helpers.Helper
import com.zenlanix.weatherstation.helpers.MarketHelper
import com.zenlanix.weatherstation.helpers.PreferencesHelper
import com.zenlanix.weatherstation.support.SupportActivity
import com.revenuecat.purchases.CustomerInfo
import com.revenuecat.purchases.Offerings
import com.revenuecat.purchases.Package
import com.revenuecat.purchases.PurchaseParams
import com.revenuecat.purchases.Purchases
import com.revenuecat.purchases.PurchasesError
import com.revenuecat.purchases.getOfferingsWith
import com.revenuecat.purchases.interfaces.ReceiveCustomerInfoCallback
import com.revenuecat.purchases.interfaces.UpdatedCustomerInfoListener
import com.revenuecat.purchases.models.Period
import com.revenuecat.purchases.models.Price
import com.revenuecat.purchases.purchaseWith
import java.text.DateFormat

/**
 * Shows sales offerings to the user, handles purchase events and synchronizes app state with the
 * entitlement state.
 */
class UpgradeActivity : AppCompatActivity(), UpdatedCustomerInfoListener {
    private lateinit var binding: ActivityUpgradeBinding

    /**
     * True only between onResume and onPause; the restore callbacks check it before showing a
     * dialog or resetting the tapped view's alpha.
     */
    private var isRunning = false
    /**
     * Assigned in onCreate with the app locale from Helper; read only by the restore callback to
     * print purchase and expiration dates.
     */
    private lateinit var dateFormat: DateFormat

    public override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        binding = ActivityUpgradeBinding.inflate(layoutInflater)
        setContentView(binding.root)

        // Stays visible until showOffering or showBuyProQuestion hides it, whichever path the
        // billing check takes.
        binding.pleaseWait.visibility = View.VISIBLE

        binding.buttonOk.setOnClickListener { onClickBuyPro() }
        binding.buttonCancel.setOnClickListener { finish() }


        if (BillingHelper.isBillingSupported()) {
            // The error lambda falls back to the Buy Pro screen; the success lambda hands the
            // offerings to showOffering.
            Purchases.sharedInstance.getOfferingsWith(
                { error ->
                    Log.e(TAG, error.message)
                    showBuyProQuestion()
                },
                { offerings ->
                    showOffering(offerings)
                }
            )
        } else {
            showBuyProQuestion()
        }

        dateFormat = DateFormat.getDateTimeInstance(
            DateFormat.SHORT, DateFormat.SHORT,
            Helper.getLocale(this)
        )

        // Runs on every creation, but the dialog itself appears only once per install once the
        // user answers it.
        showRussiaAlert()
    }

    /**
     * Required by UpdatedCustomerInfoListener; it only logs the received customer info.
     */
    override fun onReceived(customerInfo: CustomerInfo) {
        Log.d(TAG, customerInfo.toString())
    }

    override fun onResume() {
        super.onResume()

        isRunning = true
    }

    override fun onPause() {
        super.onPause()

        isRunning = false
    }

    /**
     * A null offerings object or a missing current offering both lead to the Buy Pro fallback.
     * Otherwise only premium_sub is built from a real package and the current premium entitlement;
     * button, pro_sub and pro_lifetime are always shown as purchased with titles from string
     * resources.
     */
    private fun showOffering(offerings: Offerings? = null) {
        if (offerings != null) {

            binding.pleaseWait.visibility = View.GONE
            binding.inAppContainer.visibility = View.VISIBLE

            val fakeOffering = offerings.current
            if (fakeOffering != null) {

                setUpPurchased(
                    "button",
                    resources.getString(R.string.upgrade_fake_product_button)
                )

                setUpPurchased(
                    "pro_sub",
                    resources.getString(R.string.upgrade_fake_product_pro_sub)
                )
                setUpView(
                    fakeOffering["premium_sub"],
                    EntitlementsHelper.hasPremiumEntitlement
                )

                setUpPurchased(
                    "pro_lifetime",
                    resources.getString(R.string.upgrade_fake_product_pro_lifetime)
                )

            } else {
                showBuyProQuestion()
            }
        } else {
            showBuyProQuestion()
        }


    }

    private fun showBuyProQuestion() {
        Log.i(TAG, "Billing is not supported")

        binding.pleaseWait.visibility = View.GONE
        binding.buyProContainer.visibility = View.VISIBLE

    }

    /**
     * Opens BuyProActivity with the theme style chosen from the stored theme setting.
     */
    private fun onClickBuyPro() {
        val intent = Intent(this, BuyProActivity::class.java)
        val sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this)
        val theme = PreferencesHelper.getIntAsStringOrSetDefault(
            sharedPreferences,
            "theme_key",
            2
        )

        // The preference is read as an int with default 2, so "0" gives Colorful, "1" gives Dark,
        // and 2 or any other value gives Black.
        val themeResId = when (theme) {
            0 -> R.style.Colorful
            1 -> R.style.Dark
            else -> R.style.Black
        }

        intent.putExtra("themeResId", themeResId)
        startActivity(intent)
    }

    /**
     * Finds relevant Views by tag and sets them appropriately given [pkg] and [purchased] state.
     *
     *
     * The tags set in the layout have the format `type + "_" + identifier`, where the
     * identifier is the package identifier and type is one of `title`, `price` and `button`.
     */
    private fun setUpView(pkg: Package, purchased: Boolean) {
        // Drops a trailing " (…)" part of the store title, e.g. "Premium (Weather App)" becomes
        // "Premium"; a title without " (" is kept whole.
        val title = pkg.product.title.substringBefore(" (")
        if (purchased) {
            setUpPurchased(pkg.identifier, title)
        } else {
            setUpNotPurchased(
                pkg.identifier, title, pkg.product.price, pkg.product.period,
                pkg
            )
        }
    }

    private fun setUpPurchased(identifier: String, title: String) {
        // findViewWithTag returns null when no view has the tag, so a missing title view is simply
        // skipped.
        val titleView = binding.root.findViewWithTag<TextView>("title_$identifier")
        titleView?.let { it.text = title }
        setPurchased(identifier)
    }

    private fun setPurchased(identifier: String) {
        // The safe cast yields null if the tagged view is not a Button, which skips the button
        // changes below.
        val buyButton = binding.root.findViewWithTag<View>("button_$identifier") as? Button
        val priceTextView = binding.root.findViewWithTag<TextView>("price_$identifier")
        buyButton?.apply {
            isEnabled = false
        }
        buyButton?.alpha = 0.5f
        buyButton?.text = resources.getString(R.string.in_app_purchased)
        priceTextView.text = resources.getString(R.string.dummy_generic_value)
    }

    private fun setUpNotPurchased(
        identifier: String,
        title: String,
        price: Price,
        subscriptionPeriod: Period?,
        pkg: Package
    ) {

        val titleView = binding.root.findViewWithTag<TextView>("title_$identifier")
        // Enables the button, restores full opacity and wires its click to start the purchase of
        // this exact package.
        val buyButton = binding.root.findViewWithTag<View>("button_$identifier") as? Button
        val priceTextView = binding.root.findViewWithTag<TextView>("price_$identifier")
        titleView?.let { it.text = title }
        buyButton?.apply {
            isEnabled = true
        }
        buyButton?.alpha = 1f
        buyButton?.text = resources.getString(R.string.in_app_buy)
        buyButton?.setOnClickListener { onSkuDetailsClicked(pkg) }
        // A subscription period adds a unit suffix, e.g. a formatted price "$1.99" with MONTH
        // becomes "$1.99/" plus the month label; a null period or another unit adds nothing.
        val periodLabel = when (subscriptionPeriod?.unit) {
            Period.Unit.YEAR -> "/" + resources.getString(R.string.label_year)
            Period.Unit.MONTH -> "/" + resources.getString(R.string.label_month)
            Period.Unit.WEEK -> "/" + resources.getString(R.string.label_week)
            else -> ""
        }
        priceTextView.text = price.formatted + periodLabel

    }


    /**
     * On success, entitlements are fetched again (with arguments true and 5000L) before
     * synchronizeView redraws the purchased state.
     */
    private fun onSkuDetailsClicked(packageToPurchase: Package) {
        Purchases.sharedInstance.purchaseWith(
            PurchaseParams.Builder(this, packageToPurchase).build(),
            onError = { _, _ -> },
            onSuccess = { _, _ ->
                EntitlementsHelper.fetchEntitlements(this, true, 5000L)
                synchronizeView()
            }
        )
    }

    /**
     * Restores purchases and shows the active entitlements.
     */
    fun onFixPurchasesClicked(view: View) {

        // The indicator and the dimmed view show progress until one of the restore callbacks runs.
        binding.fixPurchasesLoadingIndicator.visibility = View.VISIBLE
        view.alpha = 0.5f

        Purchases.sharedInstance
            .restorePurchases(object : ReceiveCustomerInfoCallback {

                override fun onError(error: PurchasesError) {
                    binding.fixPurchasesLoadingIndicator.visibility = View.GONE

                    if (isRunning) {
                        showAlert(
                            R.string.upgrade_restore_failed,
                            error.message,
                            android.R.drawable.ic_dialog_alert
                        )
                        view.alpha = 1f
                    }
                }

                override fun onReceived(customerInfo: CustomerInfo) {
                    binding.fixPurchasesLoadingIndicator.visibility = View.GONE

                    if (isRunning) {
                        // Only active entitlements are counted and listed in the message.
                        val active = customerInfo.entitlements.all.filter { it.value.isActive }

                        var msg = String.format(
                            resources.getString(R.string.upgrade_entitlements_restored),
                            active.size
                        )
                        for ((key, value) in active) {
                            val purchase = dateFormat.format(value.latestPurchaseDate)
                            val expiration = value.expirationDate
                            // A missing expiration, or one earlier than the latest purchase, is
                            // printed as "never".
                            val expirationStr =
                                if (expiration == null || expiration < value.latestPurchaseDate) {
                                    "never"
                                } else {
                                    dateFormat.format(expiration)
                                }

                            msg += "\n  $key: purchased at $purchase, expiration: $expirationStr"
                        }
                        // The original app user ID is appended so the user can quote it when
                        // asking for support.
                        msg += "\n\nApp user ID: ${customerInfo.originalAppUserId}"

                        showAlert(
                            R.string.upgrade_restore_successful,
                            msg,
                            android.R.drawable.ic_dialog_info
                        )
                        view.alpha = 1f
                    }

                    // Runs even when the activity is paused, so entitlements and views are
                    // refreshed whether or not the dialog was shown.
                    EntitlementsHelper.fetchEntitlements(this@UpgradeActivity, true)
                    synchronizeView()
                }
            })
    }

    /**
     * Hands off to MarketHelper to open subscription management; the view argument is not used.
     */
    fun onManageSubscriptionsClicked(view: View) {
        MarketHelper.startSubscriptions(this)

    }

    /**
     * Synchronizes the Views showing purchases with the actual entitlement state.
     */
    private fun synchronizeView() {
        // Ensure your settings reflect state of cloud purchase
        val sharedPref = PreferenceManager.getDefaultSharedPreferences(this)
        // isUpdateRequired is written on every call; a premium entitlement also sets
        // refresh_frequency_key to "15". The editor is applied before the pro and button checks,
        // which only change views.
        val editor = sharedPref.edit()
        editor.putBoolean("isUpdateRequired", true)

        if (EntitlementsHelper.hasPremiumEntitlement) {
            setPurchased("premium_sub")
            editor.putString("refresh_frequency_key", "15")
        }
        editor.apply()

        // One pro entitlement marks both the subscription and the lifetime product as purchased.
        if (EntitlementsHelper.hasProEntitlement) {
            setPurchased("pro_sub")
            setPurchased("pro_lifetime")
        }

        if (EntitlementsHelper.hasButtonEntitlement) {
            setPurchased("button")
        }
    }

    /**
     * Builds a dialog with a single OK button that just closes it; title and icon are resource
     * IDs.
     */
    fun showAlert(title: Int, message: String, icon: Int) {
        AlertDialog.Builder(this).apply {
            setTitle(title)
            setMessage(message)
            setPositiveButton(android.R.string.ok, null)
            setIcon(icon)
        }.show()
    }

    private fun showRussiaAlert() {
        val locale = Helper.getLocale(this)

        val preferences = PreferenceManager.getDefaultSharedPreferences(this)
        // Shown only when the app locale's country is RU and the flag is not yet set; dismissing
        // the dialog without pressing a button leaves the flag unset, so it shows again next time.
        if (locale.country.lowercase() == "ru" &&
            !preferences.getBoolean("russia_alert_shown", false)
        )
            AlertDialog.Builder(this).apply {
                setTitle("Внимание")
                setMessage("Ввиду ограничений, действующих на " +
                        "территории РФ, покупка дополнительных функций через " +
                        "Play Store на данный момент невозможна. При наличии " +
                        "интереса пожалуйста обращайтесь в службу поддержки.")

                // Both buttons set the same flag; the negative one also opens SupportActivity
                // first.
                setPositiveButton("Понятно") { _, _ ->
                    preferences.edit().putBoolean("russia_alert_shown", true).apply()
                }
                setNegativeButton("Отправить запрос") { _, _ ->
                    startActivity(
                        Intent(
                            this@UpgradeActivity,
                            SupportActivity::class.java
                        )
                    )
                    preferences.edit().putBoolean("russia_alert_shown", true).apply()
                }
            }.show()

    }


    companion object {
        const val TAG = "UpgradeActivity"
    }


}
