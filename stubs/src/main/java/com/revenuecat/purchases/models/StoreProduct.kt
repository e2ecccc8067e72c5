/*
 * Stand-in for RevenueCat's StoreProduct (com.revenuecat.purchases.models), which is not served here: a product as
 * the store lists it; the period is null for a one-time purchase.
 */
package com.revenuecat.purchases.models

class StoreProduct(val title: String, val price: Price, val period: Period?)
