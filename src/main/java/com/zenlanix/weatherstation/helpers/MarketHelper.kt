/*
 * Both entry points build a Uri and hand it to open. open starts a view intent and turns a missing
 * handler into an alert instead of an exception.
 */
package com.zenlanix.weatherstation.helpers

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import com.zenlanix.weatherstation.R

/**
 * Opens the app store. When no app can open it, an alert says so.
 */
object MarketHelper {
    /**
     * The store page of the app with the given package name.
     */
    fun startMarket(context: Context, packageName: String) {
        // The market scheme is handled by store apps, with the package name passed as the id
        // parameter.
        open(context, Uri.parse("market://details?id=$packageName"))
    }

    /**
     * The store's subscription management for this app.
     */
    fun startSubscriptions(context: Context) {
        // The base link comes from a string resource, and this app's own package name is added as
        // the package query parameter.
        open(
            context,
            Uri.parse(context.getString(R.string.upgrade_manage_subscriptions_link)).buildUpon()
                .appendQueryParameter("package", context.packageName).build()
        )
    }

    private fun open(context: Context, uri: Uri) {
        try {
            context.startActivity(Intent(Intent.ACTION_VIEW, uri))
        } catch (e: ActivityNotFoundException) {
            Helper.showAlert(context, R.string.alert_cannot_open_app_store)
        }
    }
}
