/*
 * Stand-in for RevenueCat's Offering (com.revenuecat.purchases), which is not served here: the packages offered
 * together.
 */
package com.revenuecat.purchases

class Offering(val identifier: String, val availablePackages: List<Package>) {
    /** Throws NoSuchElementException when the offering holds no package [packageIdentifier]. */
    operator fun get(packageIdentifier: String): Package =
        availablePackages.firstOrNull { it.identifier == packageIdentifier }
            ?: throw NoSuchElementException("No package $packageIdentifier in offering $identifier")
}
