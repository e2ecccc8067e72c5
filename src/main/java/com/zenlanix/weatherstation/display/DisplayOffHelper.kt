/*
 * Lets the screen go off at night by clearing the window's keep-screen-on flag. While the activity
 * is resumed, a main-looper handler posts that change for the night beginning. When the activity
 * pauses, that callback is removed and an alarm broadcast to DisplayBroadcastReceiver is set for
 * the night end instead. onResume cancels the alarm again, so only one of the two is pending at a
 * time. dispose removes both.
 */
package com.zenlanix.weatherstation.display

import android.app.Activity
import android.app.AlarmManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.os.Build
import android.os.Looper
import android.provider.Settings
import android.util.Log
import android.view.WindowManager

import com.zenlanix.weatherstation.helpers.HandlerWithID
import com.zenlanix.weatherstation.helpers.PreferencesHelper

import java.util.Date

class DisplayOffHelper(private val activity: Activity, val preferences: SharedPreferences) {
    private val millisPerMinute = 1000L * 60
    private val backgroundHandler = HandlerWithID(Looper.getMainLooper())
    /**
     * One request code makes scheduling and cancelling refer to the same PendingIntent.
     */
    private val displayOnAlarmCode:Int = 3544

    /**
     * The bounds are read once at construction and converted to milliseconds after midnight; later
     * preference changes need a new instance.
     */
    private val nightBeginning = PreferencesHelper.getIntOrSetDefault(preferences, "night_beginning_key", 1380) * millisPerMinute
    private var nightEnd =  PreferencesHelper.getIntOrSetDefault(preferences, "night_end_key", 390) * millisPerMinute

    private val offRunnableId = 189854
    private val offRunnable = Runnable {
        turnScreenOff()
    }

    fun onResume() {
        Log.d(TAG, "onResume() called")
        // While visible, the off callback waits for night beginning, and any pending wake alarm is
        // dropped.
        scheduleDisplayOff(nightBeginning)
        cancelDisplayOn()
    }

    fun onPause() {
        Log.d(TAG, "onPause() called")
        // On leaving, the wake alarm is set for night end and the off callback is removed, because
        // it acts on this activity's window.
        scheduleDisplayOn(nightEnd)
        cancelDisplayOff()
    }

    fun dispose() {
        cancelDisplayOn()
        cancelDisplayOff()
    }

    /**
     * Uses AlarmManager to turn the display back on at the given time.
     * Disables the feature when overlays or exact alarms are not permitted.
     */
    private fun scheduleDisplayOn(triggerTime: Long) {
        Log.d(TAG, "scheduleDisplayOn called")
        // Flags of 0 let getBroadcast create the PendingIntent or reuse the existing one.
        engageAlarmManager(0) { alarmManager, alarmIntent ->
            val millisUntil = DisplayHelper.getMillisUntil(Date(), triggerTime)

            val canScheduleExact = Build.VERSION.SDK_INT < Build.VERSION_CODES.S || alarmManager.canScheduleExactAlarms()
            Log.d(TAG, "canScheduleExactAlarms: $canScheduleExact")

            // The relative delay is turned into wall-clock time, as RTC_WAKEUP expects.
            val triggerAtMillis = System.currentTimeMillis() + millisUntil

            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                Log.d(TAG, "scheduling display on in $millisUntil ms")
                alarmManager.set(AlarmManager.RTC_WAKEUP, triggerAtMillis, alarmIntent)
            } else {
                val canDrawOverlays = Settings.canDrawOverlays(activity)
                Log.d(TAG, "canDrawOverlays: $canDrawOverlays")
                if (canDrawOverlays && canScheduleExact) {
                    Log.d(TAG, "scheduling display on in exactly $millisUntil ms")
                    alarmManager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, triggerAtMillis, alarmIntent)
                } else {
                    // The key cleared here is the one isEnabled reads, so the feature then reports
                    // itself off and no alarm is set.
                    val editor = preferences.edit()
                    editor.putBoolean("off_screen_at_night_key", false)
                    editor.apply()
                }
            }
        }
    }

    private fun scheduleDisplayOff(nightBeginning: Long) {
        if (!backgroundHandler.hasActiveRunnable(offRunnableId)) {
            val millisUntil = DisplayHelper.getMillisUntil(Date(), nightBeginning)
            Log.d(TAG, "scheduling display off in $millisUntil ms")
            backgroundHandler.postDelayedWithID(offRunnableId, offRunnable, millisUntil)
        }
    }

    private fun cancelDisplayOn() {
        Log.d(TAG, "cancelDisplayOn called")
        // With FLAG_NO_CREATE, getBroadcast returns null when no matching intent exists, and
        // engageAlarmManager then skips the cancel.
        engageAlarmManager(PendingIntent.FLAG_NO_CREATE) { alarmManager, alarmIntent ->
            alarmManager.cancel(alarmIntent)
        }
    }

    private fun cancelDisplayOff() {
        Log.d(TAG, "cancelDisplayOff called")
        backgroundHandler.removeCallbacks(offRunnable)
    }

    private fun turnScreenOff() {
        Log.d(TAG, "turnScreenOff called")
        // Clearing the flag only allows the normal screen timeout; it does not switch the screen
        // off directly.
        activity.window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
    }

    private fun engageAlarmManager(additionalFlags: Int, func: (AlarmManager, PendingIntent) -> Unit) {
        val intent = Intent(activity, DisplayBroadcastReceiver::class.java)
        // FLAG_IMMUTABLE is always included, and func runs only when both the alarm service and
        // the PendingIntent are non-null.
        val alarmPendingIntent = PendingIntent.getBroadcast(activity, displayOnAlarmCode, intent, additionalFlags + PendingIntent.FLAG_IMMUTABLE)
        val alarmManager = activity.getSystemService(Context.ALARM_SERVICE) as? AlarmManager
        if (alarmManager != null && alarmPendingIntent != null) {
            func(alarmManager, alarmPendingIntent)
        }
    }


    companion object {
        fun isEnabled(preferences: SharedPreferences) : Boolean
            = PreferencesHelper.getBooleanOrSetDefault(preferences, "off_screen_at_night_key", false)

        val TAG = "DisplayOffHelper"
    }
}
