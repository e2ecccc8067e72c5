/*
 * Stand-in for RevenueCat's PurchasesError (com.revenuecat.purchases), which is not served here: why a billing
 * call failed.
 */
package com.revenuecat.purchases

class PurchasesError(val message: String) {
    override fun toString() = "PurchasesError(message=$message)"
}
