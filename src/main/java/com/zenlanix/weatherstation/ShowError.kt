/*
 * Two Activity extensions that log an error and show it in a plain alert; the billing-error
 * overload passes on only the error's message.
 */
package com.zenlanix.weatherstation

import android.app.Activity
import android.app.AlertDialog
import android.util.Log
import com.revenuecat.purchases.PurchasesError

/**
 * Shows [error]'s message in a dialog over this screen.
 */
fun Activity.showError(error: PurchasesError) {
    showError(error.message)
}

/**
 * Logs [message] and shows it in a dialog over this screen; OK closes it.
 */
fun Activity.showError(message: String) {
    // The log tag is the calling screen's own class name.
    Log.e(javaClass.simpleName, message)
    AlertDialog.Builder(this)
        .setIcon(android.R.drawable.ic_dialog_alert)
        .setMessage(message)
        .setPositiveButton(android.R.string.ok, null)
        .show()
}
