package com.zenlanix.weatherstation.display

import android.app.Activity
import android.app.AlarmManager
import android.content.Context
import android.os.Looper
import android.os.PowerManager
import android.provider.Settings
import android.view.WindowManager
import androidx.preference.PreferenceManager
import com.zenlanix.weatherstation.SplashScreenActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlarmManager
import org.robolectric.shadows.ShadowPowerManager
import org.robolectric.shadows.ShadowSettings
import org.robolectric.util.ReflectionHelpers
import java.time.Duration
import java.util.Calendar
import java.util.Date

/**
 * Night on the main screen: dimming to brightness 0 and back, and the screen-off mode with its
 * wake-up alarm. Night is set to begin two minutes from now and to end two minutes later.
 */
@RunWith(RobolectricTestRunner::class)
class NightDisplayTest {
    private val app = RuntimeEnvironment.getApplication()
    private val prefs = PreferenceManager.getDefaultSharedPreferences(app)
    private val alarmManager = app.getSystemService(Context.ALARM_SERVICE) as AlarmManager
    private lateinit var activity: Activity

    @Before
    fun setUp() {
        val now = Calendar.getInstance()
        val minute = now.get(Calendar.HOUR_OF_DAY) * 60 + now.get(Calendar.MINUTE)
        prefs.edit().putInt("night_beginning_key", (minute + 2) % 1440)
            .putInt("night_end_key", (minute + 4) % 1440).apply()
        activity = Robolectric.buildActivity(Activity::class.java).setup().get()
    }

    @Test
    fun dimmingSetsBrightnessZeroAtNightsBeginningAndBackAtItsEnd() {
        prefs.edit().putBoolean("dim_screen_at_night_key", true).apply()
        Settings.System.putInt(app.contentResolver, Settings.System.SCREEN_BRIGHTNESS, 120)
        val helper = DisplayHelper(activity, prefs)
        helper.onResume()
        assertEquals(120, brightness())

        idleFor(Duration.ofMinutes(3))
        assertEquals(0, brightness())
        // The clock of Date() stands still here, so after the end the next beginning comes soon
        // again: step until the end.
        var steps = 0
        while (brightness() == 0 && steps++ < 30) idleFor(Duration.ofSeconds(10))
        assertEquals(120, brightness())
    }

    @Test
    fun screenOffDropsTheKeepOnFlagAtNightAndTheAlarmAtItsEndWakesTheScreen() {
        prefs.edit().putBoolean("off_screen_at_night_key", true).apply()
        ShadowSettings.setCanDrawOverlays(true)
        ShadowAlarmManager.setCanScheduleExactAlarms(true)
        activity.window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        val helper = DisplayOffHelper(activity, prefs)
        helper.onResume()
        assertTrue(keptOn())
        idleFor(Duration.ofMinutes(3))
        assertFalse(keptOn())

        // Leaving the screen sets the alarm for night's end, about two minutes from now.
        helper.onPause()
        val alarm = shadowOf(alarmManager).scheduledAlarms.single()
        assertEquals(AlarmManager.RTC_WAKEUP, alarm.getType())
        assertTrue(alarm.triggerAtMs - Date().time in 60_000L..240_000L)
        shadowOf(alarmManager).fireAlarm(alarm)
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(SplashScreenActivity::class.java.name, shadowOf(app).nextStartedActivity.component!!.className)
        val wakeLock = ShadowPowerManager.getLatestWakeLock()
        assertTrue(wakeLock.isHeld)
        @Suppress("DEPRECATION")
        assertTrue(ReflectionHelpers.getField<Int>(wakeLock, "mFlags") and PowerManager.ACQUIRE_CAUSES_WAKEUP != 0)

        // Back on screen, the alarm is cancelled.
        helper.onResume()
        assertTrue(shadowOf(alarmManager).scheduledAlarms.isEmpty())
    }

    @Test
    fun withoutOverlayPermissionScreenOffTurnsItselfOff() {
        prefs.edit().putBoolean("off_screen_at_night_key", true).apply()
        ShadowSettings.setCanDrawOverlays(false)
        DisplayOffHelper(activity, prefs).onPause()
        assertNull(shadowOf(alarmManager).peekNextScheduledAlarm())
        assertFalse(DisplayOffHelper.isEnabled(prefs))
    }

    @Test
    fun nightSpansMidnightAndBothEndsCount() {
        val minute = DisplayHelper.millisPerMinute
        fun at(hour: Int, min: Int) = Calendar.getInstance().apply { set(2024, 0, 10, hour, min, 0); set(Calendar.MILLISECOND, 0) }.time
        assertTrue(DisplayHelper.isNight(at(23, 0), 1380 * minute, 390 * minute))
        assertTrue(DisplayHelper.isNight(at(6, 30), 1380 * minute, 390 * minute))
        assertFalse(DisplayHelper.isNight(at(12, 0), 1380 * minute, 390 * minute))
        assertTrue(DisplayHelper.isNight(at(2, 0), 60 * minute, 180 * minute))
        assertFalse(DisplayHelper.isNight(at(23, 0), 60 * minute, 180 * minute))
        assertEquals(7 * 60 * minute, DisplayHelper.getMillisUntil(at(23, 30), 390 * minute))
        assertEquals(30 * minute, DisplayHelper.getMillisUntil(at(6, 0), 390 * minute))
    }

    private fun brightness(): Int =
        if (activity.window.attributes.screenBrightness == 0f) 0
        else Settings.System.getInt(app.contentResolver, Settings.System.SCREEN_BRIGHTNESS)

    private fun keptOn() = activity.window.attributes.flags and WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON != 0

    private fun idleFor(duration: Duration) = shadowOf(Looper.getMainLooper()).idleFor(duration)
}
