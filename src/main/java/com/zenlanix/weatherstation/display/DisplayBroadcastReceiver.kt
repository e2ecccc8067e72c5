/*
 * Turns the display on and restarts the app's activities when its broadcast arrives. onReceive
 * does all its work at once: it acquires a timed wake lock, then starts the splash activity in a
 * new, cleared task. Nothing is kept between calls, and each broadcast creates a new wake lock.
 */
package com.zenlanix.weatherstation.display

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.PowerManager
import android.util.Log
import com.zenlanix.weatherstation.SplashScreenActivity

/**
 * Receives the alarm that DisplayOffHelper sets for night's end: wakes the screen and brings the
 * app up again. The splash screen keeps the screen on over the lock screen once it shows.
 */
class DisplayBroadcastReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        Log.d(DisplayOffHelper.TAG, "DisplayBroadcastReceiver.onReceive() called")
        val powerManager = context.getSystemService(Context.POWER_SERVICE) as PowerManager
        // A screen wake lock that causes wake-up turns the display on; the timeout releases it
        // once the activity has taken over.
        @Suppress("DEPRECATION")
        val wakeLock = powerManager.newWakeLock(
            PowerManager.SCREEN_BRIGHT_WAKE_LOCK or PowerManager.ACQUIRE_CAUSES_WAKEUP,
            WAKE_LOCK_TAG
        )
        // With a timeout the lock releases itself after 10 s. This matters because nothing here
        // keeps a reference to release it later.
        wakeLock.acquire(WAKE_LOCK_TIMEOUT)

        // A fresh task, so the app starts over from the splash screen to the main screen.
        val activityIntent = Intent(context, SplashScreenActivity::class.java)
        // NEW_TASK is required to start an activity from a receiver's context. CLEAR_TASK works
        // only together with it and removes any activities still in that task.
        activityIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
        context.startActivity(activityIntent)
    }

    companion object {
        private const val WAKE_LOCK_TAG = "weatherstation:displayOn"
        /**
         * 10 × 1000 ms, that is, 10 seconds.
         */
        private const val WAKE_LOCK_TIMEOUT = 10 * 1000L
    }
}
