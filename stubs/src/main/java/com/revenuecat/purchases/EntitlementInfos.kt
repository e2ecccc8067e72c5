/*
 * Stand-in for RevenueCat's EntitlementInfos (com.revenuecat.purchases), which is not served here: a customer's
 * entitlements by identifier.
 */
package com.revenuecat.purchases

class EntitlementInfos(val all: Map<String, EntitlementInfo>) {
    val active: Map<String, EntitlementInfo>
        get() = all.filterValues { it.isActive }
}
