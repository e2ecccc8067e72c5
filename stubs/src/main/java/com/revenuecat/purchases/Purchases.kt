/*
 * Stand-in for RevenueCat's Purchases (com.revenuecat.purchases), the billing client, which is not served here; its
 * service is not rebuilt. It answers as the store does for a customer who has bought nothing: no entitlement is
 * active unless a test grants one with grantEntitlement, and every purchase ends in its error. The offerings are
 * the catalogue the upgrade screens draw. Answers are given at once, on the caller's thread.
 */
package com.revenuecat.purchases

import android.content.Context
import com.revenuecat.purchases.interfaces.ReceiveCustomerInfoCallback
import com.revenuecat.purchases.models.Period
import com.revenuecat.purchases.models.Price
import com.revenuecat.purchases.models.StoreProduct
import java.util.Date
import java.util.Locale
import java.util.UUID

class Purchases private constructor(val appUserID: String) {

    /** Entitlements granted by tests, by identifier, in the order they were granted. */
    private val granted = linkedMapOf<String, EntitlementInfo>()

    /**
     * Nothing is cached here: every answer is computed from the granted entitlements.
     */
    fun invalidateCustomerInfoCache() {}

    fun getCustomerInfo(callback: ReceiveCustomerInfoCallback) {
        callback.onReceived(customerInfo())
    }

    /**
     * The store holds no purchase of this customer, so restoring gives back only what tests granted.
     */
    fun restorePurchases(callback: ReceiveCustomerInfoCallback) {
        callback.onReceived(customerInfo())
    }

    /**
     * Test hook, called by no app code: makes the entitlement [identifier] the customer's from now on, active
     * until [expirationDate] (null: never expires).
     */
    fun grantEntitlement(identifier: String, expirationDate: Date? = null) {
        granted[identifier] = EntitlementInfo(Date(), expirationDate)
    }

    /**
     * A fixed catalogue with US-dollar prices: 990_000 micros gives "$0.99" and the title "Pro
     * (Store)". RevenueCat serves the offerings set up for the app, priced in the store's
     * currency.
     */
    internal fun offerings(): Offerings {
        val button = Package("button", product("No upgrade button", 990_000, null))
        val proSub = Package("pro_sub", product("Pro", 990_000, Period(1, Period.Unit.MONTH)))
        val premiumSub = Package("premium_sub", product("Premium", 1_990_000, Period(1, Period.Unit.MONTH)))
        val proLifetime = Package("pro_lifetime", product("Pro lifetime", 9_990_000, null))
        val default = Offering("default", listOf(button, proSub, premiumSub, proLifetime))
        val subOnly = Offering("sub_only", listOf(proSub, premiumSub))
        return Offerings(default, listOf(default, subOnly).associateBy { it.identifier })
    }

    internal fun purchase(params: PurchaseParams, onError: (PurchasesError, Boolean) -> Unit) {
        onError(PurchasesError("${params.packageToPurchase.identifier} cannot be bought: the store is not reachable"), false)
    }

    private fun customerInfo() = CustomerInfo(EntitlementInfos(LinkedHashMap(granted)), appUserID)

    /** Store titles carry the app's name in brackets, which the screens cut off. */
    private fun product(name: String, micros: Long, period: Period?) =
        StoreProduct("$name (Store)", Price(String.format(Locale.US, "\$%.2f", micros / 1e6)), period)

    companion object {
        // Replaced by every configure call, which reads nothing from its configuration, so each
        // call gets a new anonymous ID, while RevenueCat keeps the ID it stored on the device.
        private var instance: Purchases? = null

        val sharedInstance: Purchases
            get() = instance ?: throw UninitializedPropertyAccessException("Purchases.configure has not been called")

        val isConfigured: Boolean
            get() = instance != null

        /** Each call starts a new customer with an anonymous ID and no entitlement. */
        fun configure(configuration: PurchasesConfiguration): Purchases =
            Purchases("\$RCAnonymousID:" + UUID.randomUUID().toString().replace("-", "")).also { instance = it }

        /** Billing is available: the screens draw their offerings, and purchases fail at the store. */
        fun canMakePayments(context: Context, callback: (Boolean) -> Unit) {
            callback(true)
        }
    }
}
