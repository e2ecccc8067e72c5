/*
 * Asks RevenueCat whether the device can make payments and caches the answer, then fetches
 * entitlements and runs the caller's callback; until initialize has stored an answer,
 * isBillingSupported reports false.
 */
package com.zenlanix.weatherstation.helpers

import android.content.Context
import com.zenlanix.weatherstation.upgrade.EntitlementsHelper
import com.revenuecat.purchases.Purchases

object BillingHelper {
    private var billingSupported: Boolean? = null

    fun initialize(context: Context, callback: () -> Unit) {
        if (billingSupported == null && Purchases.isConfigured) {
            Purchases.canMakePayments(context) { canMakePayments ->
                billingSupported = canMakePayments
                EntitlementsHelper.fetchEntitlements(context)
                callback()
            }
        } else {
            callback()
        }
    }

    fun isBillingSupported(): Boolean {
        // An unknown answer (null) counts as unsupported.
        return billingSupported == true
    }
}
