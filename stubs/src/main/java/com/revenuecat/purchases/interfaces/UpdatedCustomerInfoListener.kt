/*
 * Stand-in for RevenueCat's UpdatedCustomerInfoListener (com.revenuecat.purchases.interfaces), which is not served
 * here: told of changed customer info.
 */
package com.revenuecat.purchases.interfaces

import com.revenuecat.purchases.CustomerInfo

/**
 * Nothing here ever calls it because Purchases offers no way to register it, while RevenueCat
 * calls it when customer info changes.
 */
fun interface UpdatedCustomerInfoListener {
    fun onReceived(customerInfo: CustomerInfo)
}
