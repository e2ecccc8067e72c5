/*
 * Builds a subscription upgrade screen on the RevenueCat Purchases SDK. When billing is supported,
 * onCreate fetches offerings and fills one row per package; otherwise it hides the list and shows
 * a not-supported notice. Each row's views are found by tags formed from a prefix plus a package
 * identifier ("title_", "button_", "purchased_", "price_"), so layout tags must match those
 * identifiers. Buying a package and restoring purchases both call
 * EntitlementsHelper.fetchEntitlements and then synchronizeView, which marks owned rows and writes
 * preferences. The isRunning flag, kept by onResume and onPause, controls whether restore results
 * appear in dialogs.
 */
package com.zenlanix.weatherstation.upgrade

import android.app.AlertDialog
import android.os.Bundle
import android.util.Log
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.res.ResourcesCompat
import androidx.preference.PreferenceManager
import com.zenlanix.weatherstation.R
import com.zenlanix.weatherstation.databinding.ActivityUpgrade2Binding
import com.zenlanix.weatherstation.helpers.BillingHelper
import com.zenlanix.weatherstation.helpers.Helper
import com.zenlanix.weatherstation.showError
import com.revenuecat.purchases.CustomerInfo
import com.revenuecat.purchases.EntitlementInfo
import com.revenuecat.purchases.Offerings
import com.revenuecat.purchases.Package
import com.revenuecat.purchases.Purchases
import com.revenuecat.purchases.PurchasesError
import com.revenuecat.purchases.getOfferingsWith
import com.revenuecat.purchases.interfaces.ReceiveCustomerInfoCallback
import com.revenuecat.purchases.interfaces.UpdatedCustomerInfoListener
import com.revenuecat.purchases.purchasePackageWith
import java.text.DateFormat

/**
 * Registered as an UpdatedCustomerInfoListener; onReceived here only logs the customer info.
 */
class UpgradeActivity2 : AppCompatActivity(), UpdatedCustomerInfoListener {

    companion object {
        const val TAG = "UpgradeActivity2"
    }

    /**
     * Short date and short time in the locale from Helper.getLocale; set at the end of onCreate
     * and read only when listing restored entitlements.
     */
    private lateinit var dateFormat: DateFormat
    /**
     * True between onResume and onPause; the restore callbacks check it so dialogs and alpha
     * resets happen only while the screen is in the foreground.
     */
    private var isRunning = false


    override fun onReceived(customerInfo: CustomerInfo) {
        Log.d(TAG, customerInfo.toString())
    }


    private lateinit var binding: ActivityUpgrade2Binding
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        binding = ActivityUpgrade2Binding.inflate(layoutInflater)
        val view = binding.root
        setContentView(view)

        // Offerings load asynchronously, so the rows are filled later in onSuccess, and a load
        // failure goes to showError.
        if (BillingHelper.isBillingSupported()) {
            Purchases.sharedInstance.getOfferingsWith(
                onError = {
                    showError(it)
                },
                onSuccess = {
                    showOffering(it)

                })

        } else {
            binding.scrollView.visibility = View.GONE
            binding.fixPurchasesButton.visibility = View.GONE
            binding.textBillingNotSupported.visibility = View.VISIBLE
        }
        dateFormat = DateFormat.getDateTimeInstance(
            DateFormat.SHORT,
            DateFormat.SHORT,
            Helper.getLocale(this)
        )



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
     * A null offerings value does nothing, and a missing "sub_only" offering shows an error. When
     * the offering exists, the "pro_sub" row is always marked purchased with a fixed resource
     * label, while the "premium_sub" row follows the premium entitlement flag.
     */
    private fun showOffering(offerings: Offerings? = null) {
        offerings?.also {

            val offering = it["sub_only"]
            offering?.let { currentOffering ->
                val subPro = resources.getString(R.string.upgrade_fake_product_pro_sub)
                setUpPurchased("pro_sub", subPro)
                setUpView(currentOffering["premium_sub"], EntitlementsHelper.hasPremiumEntitlement)
            } ?: showError("Error loading current offering")
        }
    }


    private fun setUpView(pkg: Package, purchased: Boolean) {
        // Drops everything from the first " (" onward, so "Premium (Weather)" becomes "Premium"; a
        // title without " (" stays whole.
        val title = pkg.product.title.substringBefore(" (")
        if (purchased) {
            setUpPurchased(pkg.identifier, title)
        } else {
            setUpNotPurchased(pkg.identifier, title, pkg.product.price.formatted, pkg.product.period?.iso8601, pkg)
        }
    }

    private fun setUpPurchased(identifier: String, title: String) {
        binding.root.findViewWithTag<TextView>("title_$identifier")?.text = title
        setPurchased(identifier)
    }

    /**
     * Disables and dims the row's button, shows a checked box, and replaces the price with a
     * placeholder string; missing button or icon views are skipped through the safe calls.
     */
    private fun setPurchased(identifier: String) {
        val button = binding.root.findViewWithTag<View>("button_$identifier")
        button?.apply {
            isEnabled = false
            alpha = 0.5f
        }


        binding.root.findViewWithTag<ImageView>("purchased_$identifier")?.setImageDrawable(
            ResourcesCompat.getDrawable(resources, R.drawable.ic_outline_check_box_24, theme)
        )
        val priceView = binding.root.findViewWithTag<TextView>("price_$identifier")
        with(priceView) {
            text = resources.getString(R.string.dummy_generic_value)
        }

    }

    /**
     * Reverses setPurchased for one row: it enables the button at full alpha, shows an empty box,
     * binds the click to the purchase flow for pkg, and writes the price with a period suffix.
     */
    private fun setUpNotPurchased(
        identifier: String,
        title: String,
        price: String,
        period: String?,
        pkg: Package
    ) {
        binding.root.findViewWithTag<TextView>("title_$identifier")?.text = title
        val button = binding.root.findViewWithTag<View>("button_$identifier")
        button?.apply {
            isEnabled = true
            alpha = 1f
        }
        binding.root.findViewWithTag<ImageView>("purchased_$identifier")?.setImageDrawable(
            ResourcesCompat.getDrawable(resources, R.drawable.ic_outline_check_box_outline_blank_24, theme)
        )
        button?.setOnClickListener {
            onSkuDetailsClicked(pkg)
        }
        val priceView = binding.root.findViewWithTag<TextView>("price_$identifier")
        priceView.apply {
            // ISO 8601 billing period to a "/period" suffix
            val periodLabel = when (period) {
                "P1W" -> "/" + resources.getString(R.string.label_week)
                "P1M" -> "/" + resources.getString(R.string.label_month)
                "P1Y", null -> "/" + resources.getString(R.string.label_year)

                else -> ""
            }
            text = "$price$periodLabel"
        }
    }

    /**
     * After a successful purchase, entitlements are fetched again with the extra arguments true
     * and 5000, and the rows and preferences are synchronized; the error callback does nothing.
     */
    private fun onSkuDetailsClicked(pkg: Package) {
        Purchases.sharedInstance.purchasePackageWith(this, pkg,
            onError = { error, userCancelled ->

            },
            onSuccess = { product, purchaserInfo ->
                EntitlementsHelper.fetchEntitlements(this, true, 5000)
                synchronizeView()
            })
    }

    /**
     * Takes the clicked view, dims it while the restore runs, and shows the loading indicator
     * until a callback arrives.
     */
    fun onFixPurchasesClicked(view: View) {
        binding.fixPurchasesLoadingIndicator.setVisibility(View.VISIBLE)
        view.setAlpha(0.5f)
        Purchases.sharedInstance.restorePurchases(object : ReceiveCustomerInfoCallback {
            override fun onReceived(customerInfo: CustomerInfo) {
                // The indicator is hidden in every case, but the dialog and alpha reset wait for
                // isRunning.
                binding.fixPurchasesLoadingIndicator.setVisibility(View.GONE)
                if (isRunning) {
                    var message = ""
                    // A LinkedHashMap keeps the order of entitlements.all, so active entitlements
                    // appear in the message in that order.
                    val entitlements: MutableMap<String, EntitlementInfo> = LinkedHashMap()
                    for ((key, value) in customerInfo.entitlements.all) {
                        if (value.isActive) {
                            entitlements[key] = value
                        }
                    }
                    // The restored-count format receives only the number of active entitlements;
                    // per-entitlement lines are appended afterwards.
                    message = String.format(
                        resources
                            .getString(R.string.upgrade_entitlements_restored),
                        entitlements.size
                    )
                    for ((key, value) in entitlements) {
                        val purchased =
                            dateFormat.format(value.latestPurchaseDate)
                        val expirationDate = value.expirationDate
                        // Shows "never" when there is no expiration date, or when the expiration
                        // date is earlier than the latest purchase date.
                        val expiration = if (expirationDate == null || expirationDate.before(value.latestPurchaseDate)) "never" else dateFormat.format(
                            expirationDate
                        )
                        message += "\n  $key: purchased at $purchased, expiration: $expiration"
                    }
                    message += "\n\nApp user ID: ${customerInfo.originalAppUserId}"
                    showAlert(
                        R.string.upgrade_restore_successful,
                        message,
                        android.R.drawable.ic_dialog_info
                    )
                    view.setAlpha(1f)
                }
                // Runs even when the screen is paused, so entitlement state and preferences are
                // updated whether or not a dialog was shown.
                EntitlementsHelper.fetchEntitlements(this@UpgradeActivity2, true)
                synchronizeView()
            }

            override fun onError(error: PurchasesError) {
                binding.fixPurchasesLoadingIndicator.setVisibility(View.GONE)
                if (isRunning) {
                    showAlert(
                        R.string.upgrade_restore_failed, error.message,
                        android.R.drawable.ic_dialog_alert
                    )
                    view.setAlpha(1f)
                }
            }
        })
    }

    /**
     * Writes isUpdateRequired = true on every call; only the premium entitlement also sets
     * refresh_frequency_key to "15". apply writes asynchronously, and the pro check afterwards
     * touches views only.
     */
    private fun synchronizeView() {
        val preferences = PreferenceManager.getDefaultSharedPreferences(this)
        val editor = preferences.edit()
        editor.putBoolean("isUpdateRequired", true)

        if (EntitlementsHelper.hasPremiumEntitlement) {
            setPurchased("premium_sub")
            editor.putString("refresh_frequency_key", "15")
        }
        editor.apply()


        if (EntitlementsHelper.hasProEntitlement) {
            setPurchased("pro_sub")
        }
    }

    /**
     * The OK button has a null listener, so it only dismisses the dialog.
     */
    fun showAlert(title: Int, message: String, icon: Int) {
        AlertDialog.Builder(this)
            .setTitle(title)
            .setMessage(message)
            .setPositiveButton(android.R.string.ok, null)
            .setIcon(icon)
            .show()
    }
}
