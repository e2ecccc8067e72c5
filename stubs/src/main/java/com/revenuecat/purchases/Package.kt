/*
 * Stand-in for RevenueCat's Package (com.revenuecat.purchases), which is not served here: one product as an
 * offering holds it.
 */
package com.revenuecat.purchases

import com.revenuecat.purchases.models.StoreProduct

class Package(val identifier: String, val product: StoreProduct)
