/*
 * Stand-in for RevenueCat's CustomerInfo (com.revenuecat.purchases), which is not served here: what the store
 * knows of one customer.
 */
package com.revenuecat.purchases

class CustomerInfo(val entitlements: EntitlementInfos, val originalAppUserId: String) {
    override fun toString() =
        "CustomerInfo(originalAppUserId=$originalAppUserId, active=${entitlements.active.keys})"
}
