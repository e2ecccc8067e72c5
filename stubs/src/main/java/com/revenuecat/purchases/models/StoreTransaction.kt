/*
 * Stand-in for RevenueCat's StoreTransaction (com.revenuecat.purchases.models), which is not served here: a
 * completed purchase. None completes here, so none is ever made.
 */
package com.revenuecat.purchases.models

class StoreTransaction private constructor()
