/*
 * At process start, configures the purchases library with the key from resources, then starts
 * reading the user's entitlements.
 */
package com.zenlanix.weatherstation

import android.app.Application
import com.revenuecat.purchases.Purchases
import com.revenuecat.purchases.PurchasesConfiguration
import com.zenlanix.weatherstation.upgrade.EntitlementsHelper

/**
 * Configures Purchases before any screen starts, so BillingHelper finds it configured.
 */
class WeatherStationApp : Application() {
    override fun onCreate() {
        super.onCreate()
        // Application.onCreate runs once per process, so this is the single configure call.
        Purchases.configure(PurchasesConfiguration.Builder(this, getString(R.string.revenuecat_key)).build())
        // Each start reads the entitlements anew from Purchases: none is carried over from an earlier start.
        EntitlementsHelper.fetchEntitlements(this)
    }
}
