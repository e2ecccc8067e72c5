/*
 * Stand-in for RevenueCat's ReceiveCustomerInfoCallback (com.revenuecat.purchases.interfaces), which is not served
 * here: the answer to a customer info request.
 */
package com.revenuecat.purchases.interfaces

import com.revenuecat.purchases.CustomerInfo
import com.revenuecat.purchases.PurchasesError

interface ReceiveCustomerInfoCallback {
    fun onReceived(customerInfo: CustomerInfo)
    /**
     * This Purchases never calls onError, so customer info always arrives through onReceived,
     * while RevenueCat calls onError when the request fails.
     */
    fun onError(error: PurchasesError)
}
