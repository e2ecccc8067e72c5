/*
 * Stand-in for RevenueCat's Offerings (com.revenuecat.purchases), which is not served here: the offerings by
 * identifier and the current one.
 */
package com.revenuecat.purchases

class Offerings(val current: Offering?, val all: Map<String, Offering>) {
    operator fun get(identifier: String): Offering? = all[identifier]
}
