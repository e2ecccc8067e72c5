/*
 * Stand-in for RevenueCat's Price (com.revenuecat.purchases.models), which is not served here: a price as the
 * store formats it.
 */
package com.revenuecat.purchases.models

class Price(val formatted: String)
