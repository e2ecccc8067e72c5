/*
 * Stand-in for RevenueCat's EntitlementInfo (com.revenuecat.purchases), which is not served here: one entitlement
 * of a customer, active until its expiration date (none: for ever).
 */
package com.revenuecat.purchases

import java.util.Date

class EntitlementInfo(val latestPurchaseDate: Date, val expirationDate: Date?) {
    val isActive: Boolean
        get() = expirationDate == null || expirationDate.after(Date())
}
