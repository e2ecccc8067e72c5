/*
 * Dims the screen during a configurable night window by scheduling alternating on and off
 * callbacks on a main-looper handler while the activity is resumed. onResume saves the current
 * brightness, decides from isNight whether it is night now, applies that state, and posts the
 * callback for the next boundary. Each callback applies its state and then posts the opposite one,
 * so the cycle continues until onPause removes both callbacks. Brightness goes through the system
 * setting when writing is allowed, and otherwise through this window's attributes. The last
 * non-zero level is kept in preferences so it can be restored after dimming.
 */
package com.zenlanix.weatherstation.display

import android.app.Activity
import android.content.SharedPreferences
import android.os.Build
import android.os.Looper
import android.provider.Settings
import android.util.Log
import android.view.WindowManager

import com.zenlanix.weatherstation.helpers.HandlerWithID
import com.zenlanix.weatherstation.helpers.PreferencesHelper

import java.util.Calendar
import java.util.Date

class DisplayHelper(private val activity: Activity, val preferences: SharedPreferences) {
    private val backgroundHandler = HandlerWithID(Looper.getMainLooper())
    /**
     * Each runnable has its own ID, and the schedule methods skip posting while hasActiveRunnable
     * reports that ID.
     */
    private val onRunnableId = 643166
    /**
     * Runs at night end: it restores brightness and then posts the dimming callback for the next
     * night beginning, so the two runnables keep alternating.
     */
    private val onRunnable = Runnable {
        turnScreenOn()
        scheduleDisplayOff(Date(), nightBeginning)
    }
    private val offRunnableId = 384688
    private val offRunnable = Runnable {
        turnScreenOff()
        scheduleDisplayOn(Date(), nightEnd)
    }

    /**
     * The preference is stored as minutes after midnight and converted to milliseconds; the
     * default 1380 gives 82,800,000 ms, which is 23:00.
     */
    private val nightBeginning
            get() = PreferencesHelper.getIntOrSetDefault(preferences, "night_beginning_key", 1380)
                .toLong() * millisPerMinute

    private val nightEnd
        get() = PreferencesHelper.getIntOrSetDefault(preferences, "night_end_key", 390).toLong() * millisPerMinute

    private val isEnabled
        get() = PreferencesHelper.getBooleanOrSetDefault(preferences, "dim_screen_at_night_key", false)

    fun onPreferencesChanged(preferences: SharedPreferences) {
        // nothing to do here
    }

    fun onResume() {
        // The level is saved before any dimming, so turnScreenOn later has a value to restore.
        saveCurrentBrightness()

        val now = Date()
        // Both bounds are read once, so the night check and the scheduling use the same values.
        val nightBeginning = nightBeginning
        val nightEnd = nightEnd

        if (isEnabled) {
            if (isNight(now, nightBeginning, nightEnd)) {
                turnScreenOff()
                scheduleDisplayOn(now, nightEnd)
            } else {
                turnScreenOn()
                scheduleDisplayOff(now, nightBeginning)
            }
        } else {
            // With the feature off, the saved level is dropped; getSavedBrightness then falls back
            // to the current level.
            preferences.edit().remove("display_brightness_key").apply()
        }
    }

    fun onPause() {
        // Both callbacks are removed so nothing changes brightness while paused; brightness is
        // restored only when the feature is enabled.
        cancelDisplayOn()
        cancelDisplayOff()

        if (isEnabled)
            turnScreenOn()
    }

    fun isNightNow(): Boolean {
        return isNight(Date(), nightBeginning, nightEnd)
    }

    private fun scheduleDisplayOn(now: Date, nightEnd: Long) {
        if (!backgroundHandler.hasActiveRunnable(onRunnableId)) {
            val millisUntil = getMillisUntil(now, nightEnd)
            Log.d(TAG, "scheduling display on in $millisUntil ms")
            backgroundHandler.postDelayedWithID(onRunnableId, onRunnable, millisUntil)
        }
    }

    private fun cancelDisplayOn() {
        Log.d(TAG, "cancelDisplayOn called")
        backgroundHandler.removeCallbacks(onRunnable)
    }

    private fun scheduleDisplayOff(now: Date, nightBeginning: Long) {
        if (!backgroundHandler.hasActiveRunnable(offRunnableId)) {
            val millisUntil = getMillisUntil(now, nightBeginning)
            Log.d(TAG, "scheduling display off in $millisUntil ms")
            backgroundHandler.postDelayedWithID(offRunnableId, offRunnable, millisUntil)
        }
    }

    private fun cancelDisplayOff() {
        Log.d(TAG, "cancelDisplayOff called")
        backgroundHandler.removeCallbacks(offRunnable)
    }

    private fun turnScreenOn() {
        Log.d(TAG, "turnScreenOn called")
        setCurrentBrightness(getSavedBrightness())
    }

    private fun turnScreenOff() {
        Log.d(TAG, "turnScreenOff called")
        saveCurrentBrightness()
        setCurrentBrightness(0)
    }

    private fun canWriteSystemSettings(): Boolean {
        // Before API 23, writing system settings needs no runtime grant; from then on the user
        // must allow it.
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.M || Settings.System.canWrite(activity)
    }

    private fun getCurrentBrightness(): Int {
        return Settings.System.getInt(activity.contentResolver, Settings.System.SCREEN_BRIGHTNESS)
    }

    private fun setCurrentBrightness(brightness: Int) {
        if (canWriteSystemSettings()) {
            // A write happens only when dimming to 0 or when the screen is currently at 0, so a
            // restore never overwrites a non-zero level the user chose during the day.
            if (brightness == 0 ||  getCurrentBrightness() == 0) {
                Log.d(TAG, "Setting current brightness value to $brightness")
                Settings.System.putInt(activity.contentResolver, Settings.System.SCREEN_BRIGHTNESS, brightness)
            }
        } else {
            val layoutParams: WindowManager.LayoutParams = activity.window.attributes
            // Without permission, only this window changes: 0f darkens it, and -1f returns control
            // to the system brightness.
            val localBrightness = if (brightness == 0) 0f else -1f
            Log.d(TAG, "Setting current window brightness value to $localBrightness (global brightness $brightness)")
            layoutParams.screenBrightness = localBrightness
            activity.window.attributes = layoutParams
        }
    }

    private fun saveCurrentBrightness() {
        val brightness = getCurrentBrightness()
        // A level of 0 is never saved, so a dimmed screen cannot replace the stored daytime level.
        if (brightness > 0) {
            Log.d(TAG, "Saving current brightness value $brightness")
            preferences.edit().putInt("display_brightness_key", brightness).apply()
        }
    }

    private fun getSavedBrightness(): Int {
        // When nothing is saved, the current level is used, so a restore keeps the screen as it
        // is.
        val brightness = preferences.getInt("display_brightness_key", getCurrentBrightness())
        Log.d(TAG, "Got saved brightness value $brightness")
        return brightness
    }

    companion object {
        const val millisPerMinute = 1000L * 60

        fun isNight(time: Date, nightBeginning: Long, nightEnd: Long): Boolean {
            val calendar = Calendar.getInstance()
            calendar.time = time
            // Gives milliseconds since local midnight, on the same scale as nightBeginning and
            // nightEnd.
            val now = calendar.get(Calendar.HOUR_OF_DAY) * 60 * 60 * 1000 +
                    calendar.get(Calendar.MINUTE) * 60 * 1000 +
                    calendar.get(Calendar.SECOND) * 1000 +
                    calendar.get(Calendar.MILLISECOND)
            // The first case is a window inside one day. Otherwise the window wraps past midnight:
            // with the defaults 82,800,000 and 23,400,000, 23:30 and 05:00 count as night and
            // 12:00 does not. Equal bounds count every time as night.
            return if (nightBeginning <= nightEnd && now >= nightBeginning && now <= nightEnd) {
                true
            } else nightBeginning >= nightEnd && (now >= nightBeginning || now <= nightEnd)
        }

        fun getMillisUntil(currentTime: Date, nextTimeMillis: Long): Long {
            val elapsedFromMidnight = currentTime.time - getStartOfDay(currentTime).time.time
            // If the target is still ahead today, the result is the plain difference; 22:00 to
            // 23:00 gives 3,600,000.
            return if (nextTimeMillis >= elapsedFromMidnight) {
                nextTimeMillis - elapsedFromMidnight
            } else {
                // If the target has passed, the wait is the rest of today plus the target into
                // tomorrow. The day length comes from the calendar: from 23:30 to 06:30 on an
                // ordinary day, 86,400,000 - 84,600,000 + 23,400,000 = 25,200,000.
                val startOfDay = getStartOfDay(currentTime)
                val startOfNextDay = getStartOfDay(currentTime)
                startOfNextDay.add(Calendar.DAY_OF_YEAR, 1)
                startOfNextDay.time.time - startOfDay.time.time + nextTimeMillis - elapsedFromMidnight
            }
        }

        /**
         * Returns local midnight of the given date in the default time zone.
         */
        private fun getStartOfDay(currentTime: Date): Calendar {
            val calendar = Calendar.getInstance()
            calendar.time = currentTime
            calendar[Calendar.HOUR_OF_DAY] = 0
            calendar[Calendar.MINUTE] = 0
            calendar[Calendar.SECOND] = 0
            calendar[Calendar.MILLISECOND] = 0
            return calendar
        }

        val TAG = "DisplayHelper"
    }
}
