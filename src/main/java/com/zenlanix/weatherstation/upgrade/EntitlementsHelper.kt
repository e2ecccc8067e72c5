/*
 * Keeps three entitlement flags in memory, filled from the customer info the Purchases SDK
 * returns, and uses them to pull paid settings back to free values. fetchEntitlements must have
 * answered once before ensureValidValues does anything. Until then every flag is false and
 * settings are left alone, and a failed fetch leaves the flags as they were. Other code, such as
 * PromoHelper, reads the flags directly.
 */
package com.zenlanix.weatherstation.upgrade

import android.content.Context
import android.os.Handler
import android.util.Log
import androidx.core.content.edit
import androidx.preference.PreferenceManager
import com.revenuecat.purchases.CustomerInfo
import com.revenuecat.purchases.Purchases
import com.revenuecat.purchases.PurchasesError
import com.revenuecat.purchases.interfaces.ReceiveCustomerInfoCallback

/**
 * What the customer is entitled to, as Purchases last answered. Every flag is false at start and is set only from
 * the active entitlements of the customer info: nothing the app stores can set it.
 */
object EntitlementsHelper {
    private const val TAG = "EntitlementsHelper"

    /**
     * Written only in onReceived below; the private setters keep other code from changing them.
     */
    var hasProEntitlement = false
        private set
    var hasPremiumEntitlement = false
        private set
    var hasButtonEntitlement = false
        private set

    /**
     * False until the first answer, so ensureValidValues does not reset settings of a customer whose entitlements
     * are not known yet.
     */
    private var isFetched = false

    /**
     * The customer's ID at Purchases, sent with support requests. Empty while Purchases is not configured.
     */
    val appUserId: String
        get() = if (Purchases.isConfigured) Purchases.sharedInstance.appUserID else ""

    /**
     * Reads the active entitlements. [force] drops the cached customer info first; [delayMillis] waits before
     * asking, so that a purchase just made has reached the customer info. A failed request keeps the flags.
     */
    fun fetchEntitlements(context: Context, force: Boolean = false, delayMillis: Long = 0L) {
        if (!Purchases.isConfigured) return
        if (delayMillis > 0) {
            // The second call passes no delay, so it goes straight to the request, keeping force.
            Handler(context.mainLooper).postDelayed({ fetchEntitlements(context, force) }, delayMillis)
            return
        }
        if (force) {
            Purchases.sharedInstance.invalidateCustomerInfoCache()
        }
        Purchases.sharedInstance.getCustomerInfo(object : ReceiveCustomerInfoCallback {
            override fun onReceived(customerInfo: CustomerInfo) {
                // Each flag is true only while its key is in the active map, so an expired
                // entitlement clears it on the next answer.
                val active = customerInfo.entitlements.active
                hasProEntitlement = active.containsKey("pro")
                hasPremiumEntitlement = active.containsKey("premium")
                hasButtonEntitlement = active.containsKey("button")
                isFetched = true
            }

            override fun onError(error: PurchasesError) {
                Log.e(TAG, error.message)
            }
        })
    }

    /**
     * Puts the settings that need an entitlement the customer lacks back to the values the settings screens allow
     * without it (a value stored while it was held is not kept). Refreshing faster than every 30 minutes needs
     * premium.
     */
    fun ensureValidValues(context: Context) {
        if (!isFetched) return
        val preferences = PreferenceManager.getDefaultSharedPreferences(context)
        // A snapshot of all stored values, taken before the edit starts, so the checks see the
        // values as they were.
        val stored = preferences.all
        preferences.edit {
            if (!hasProEntitlement) {
                for ((key, default) in listOf(
                    "temperature_mode_key" to "0",
                    "forecast_interval_key" to "3",
                    "future_values_number_key" to "0"
                )) {
                    // Keys never stored keep their XML default; stored values are compared as
                    // text: e.g. a stored "2" for forecast_interval_key becomes "3".
                    if (stored[key] != null && stored[key].toString() != default) putString(key, default)
                }
                // Turning radar off also turns history on.
                if (stored["layout_show_radar_key"] == true) {
                    putBoolean("layout_show_radar_key", false)
                    putBoolean("layout_show_history_key", true)
                }
                if (stored["layout_show_switch_button_key"] == true) putBoolean("layout_show_switch_button_key", false)
            }
            // Outside the Pro check, premium is tested on its own. A value that is not a number is
            // left alone; "15" becomes "30", "60" stays.
            val refreshFrequency = stored["refresh_frequency_key"]?.toString()?.toIntOrNull()
            if (!hasPremiumEntitlement && refreshFrequency != null && refreshFrequency < 30) {
                putString("refresh_frequency_key", "30")
            }
        }
    }
}
