/*
 * Stand-in for RevenueCat's lambda forms of the Purchases calls (com.revenuecat.purchases), which are not served
 * here.
 */
package com.revenuecat.purchases

import android.app.Activity
import com.revenuecat.purchases.models.StoreTransaction

fun Purchases.getOfferingsWith(
    onError: (error: PurchasesError) -> Unit = {},
    onSuccess: (offerings: Offerings) -> Unit
) {
    // Answers at once with the fixed catalogue and never calls onError, while RevenueCat loads the
    // offerings from its service.
    onSuccess(offerings())
}

/** Ends in [onError] with userCancelled false: no purchase completes here. */
fun Purchases.purchaseWith(
    purchaseParams: PurchaseParams,
    onError: (error: PurchasesError, userCancelled: Boolean) -> Unit = { _, _ -> },
    onSuccess: (purchase: StoreTransaction, customerInfo: CustomerInfo) -> Unit
) {
    purchase(purchaseParams, onError)
}

fun Purchases.purchasePackageWith(
    activity: Activity,
    packageToPurchase: Package,
    onError: (error: PurchasesError, userCancelled: Boolean) -> Unit = { _, _ -> },
    onSuccess: (purchase: StoreTransaction, customerInfo: CustomerInfo) -> Unit
) {
    purchaseWith(PurchaseParams.Builder(activity, packageToPurchase).build(), onError, onSuccess)
}
