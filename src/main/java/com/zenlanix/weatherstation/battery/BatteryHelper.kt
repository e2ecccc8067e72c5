/*
 * Turns battery broadcasts into an icon and a percent label. registerReceiver hooks a receiver to
 * ACTION_BATTERY_CHANGED and paints the sticky current state at once; each later broadcast
 * repaints through update, and unregisterReceiver detaches the receiver. The registered flag pairs
 * the two calls, so an extra unregister does nothing. getIcon sits in the companion and maps a
 * percent and a charging state to a drawable.
 */
package com.zenlanix.weatherstation.battery

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.BatteryManager
import android.widget.ImageView
import android.widget.TextView

import com.zenlanix.weatherstation.R

/**
 * Shows the battery level and charging state in an icon and a percent text. It follows the
 * battery between registerReceiver (onResume) and unregisterReceiver (onPause).
 */
class BatteryHelper(private val imageView: ImageView, private val textView: TextView) {

    /**
     * True from registerReceiver until unregisterReceiver; it guards against unregistering a
     * receiver that is not registered, which Android rejects with an exception.
     */
    private var registered = false

    /**
     * One receiver instance, so the same object is registered and unregistered.
     */
    private val receiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            update(intent)
        }
    }

    /**
     * The battery broadcast is sticky, so the current state shows at once.
     */
    fun registerReceiver(context: Context) {
        val intent = context.registerReceiver(receiver, IntentFilter(Intent.ACTION_BATTERY_CHANGED))
        registered = true
        // The returned sticky intent can be null, and the views then keep what they show.
        if (intent != null) update(intent)
    }

    fun unregisterReceiver(context: Context) {
        if (!registered) return
        registered = false
        context.unregisterReceiver(receiver)
    }

    private fun update(intent: Intent) {
        val level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1)
        val scale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, -1)
        val status = intent.getIntExtra(BatteryManager.EXTRA_STATUS, -1)
        // A missing status reads as -1 and counts as not charging; a full battery counts as
        // charging.
        val charging = status == BatteryManager.BATTERY_STATUS_CHARGING || status == BatteryManager.BATTERY_STATUS_FULL
        // For example, level 45 of scale 100 gives 45 %.
        val percent = if (level >= 0 && scale > 0) level * 100 / scale else null

        imageView.setImageResource(getIcon(percent, charging))
        // An unknown level leaves the text empty next to the unknown icon.
        textView.text = if (percent != null) "$percent%" else ""
    }

    companion object {
        /**
         * Each icon covers the levels up to its own: for example, 55 % shows the 60 % icon. Under
         * 10 % the alert icon shows when not charging.
         */
        fun getIcon(percent: Int?, charging: Boolean): Int {
            // null means the level or scale was missing or not usable.
            if (percent == null) return R.drawable.ic_battery_unknown_24dp
            return if (charging) {
                when {
                    // Exactly 10 % already takes the 20 % icon, and 91 % and above show full.
                    percent < 10 -> R.drawable.ic_battery_charging_0_24dp
                    percent <= 20 -> R.drawable.ic_battery_charging_20_24dp
                    percent <= 30 -> R.drawable.ic_battery_charging_30_24dp
                    percent <= 50 -> R.drawable.ic_battery_charging_50_24dp
                    percent <= 60 -> R.drawable.ic_battery_charging_60_24dp
                    percent <= 80 -> R.drawable.ic_battery_charging_80_24dp
                    percent <= 90 -> R.drawable.ic_battery_charging_90_24dp
                    else -> R.drawable.ic_battery_charging_full_24dp
                }
            } else {
                when {
                    percent < 10 -> R.drawable.ic_battery_alert_24dp
                    percent <= 20 -> R.drawable.ic_battery_20_24dp
                    percent <= 30 -> R.drawable.ic_battery_30_24dp
                    percent <= 50 -> R.drawable.ic_battery_50_24dp
                    percent <= 60 -> R.drawable.ic_battery_60_24dp
                    percent <= 80 -> R.drawable.ic_battery_80_24dp
                    percent <= 90 -> R.drawable.ic_battery_90_24dp
                    else -> R.drawable.ic_battery_full_24dp
                }
            }
        }
    }
}
