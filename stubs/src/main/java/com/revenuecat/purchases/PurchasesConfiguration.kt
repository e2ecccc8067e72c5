/*
 * Stand-in for RevenueCat's PurchasesConfiguration (com.revenuecat.purchases), which is not served here: the
 * settings Purchases.configure takes. The API key is kept and not checked, as no service is reached.
 */
package com.revenuecat.purchases

import android.content.Context

class PurchasesConfiguration private constructor(val context: Context, val apiKey: String) {
    class Builder(private val context: Context, private val apiKey: String) {
        fun build() = PurchasesConfiguration(context, apiKey)
    }
}
