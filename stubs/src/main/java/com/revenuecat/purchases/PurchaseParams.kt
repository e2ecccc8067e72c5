/*
 * Stand-in for RevenueCat's PurchaseParams (com.revenuecat.purchases), which is not served here: what to buy and
 * from which screen.
 */
package com.revenuecat.purchases

import android.app.Activity

class PurchaseParams private constructor(val activity: Activity, val packageToPurchase: Package) {
    class Builder(private val activity: Activity, private val packageToPurchase: Package) {
        fun build() = PurchaseParams(activity, packageToPurchase)
    }
}
