/*
 * Drives widget scheduling through explicit broadcasts and WorkManager, then reads unique-work
 * info named after each widget class. Broadcasts and work finish on the main looper or on work
 * threads. So each step is followed by idle, or by waitFor, which idles and sleeps until a
 * condition holds or 400 tries of 25 ms (about ten seconds) pass. setUp must call setUpDevice
 * first, because it replaces the WorkManager the tests read. The worker test places two widget
 * types with their own cities and checks that work for one type leaves the other's views
 * unchanged.
 */
package com.zenlanix.weatherstation.widget

import android.appwidget.AppWidgetManager
import android.content.Intent
import android.os.Bundle
import android.os.Looper
import android.view.View
import android.widget.TextView
import androidx.preference.PreferenceManager
import androidx.work.Data
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkInfo
import androidx.work.WorkManager
import com.zenlanix.weatherstation.R
import com.zenlanix.weatherstation.helpers.CityHelper
import com.zenlanix.weatherstation.json.City
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import stubserver.StubServer

/**
 * The periodic widget update: scheduled when a widget type is enabled, cancelled when disabled,
 * rescheduled at boot for placed widgets, and the worker that updates the widgets of its type.
 */
@RunWith(RobolectricTestRunner::class)
class WidgetScheduleTest {
    private val app = RuntimeEnvironment.getApplication()
    private val manager = AppWidgetManager.getInstance(app)
    /**
     * A getter, because setUpDevice replaces the WorkManager singleton in setUp, after this
     * instance's fields were initialized. A stored value would keep the old instance.
     */
    private val workManager get() = WorkManager.getInstance(app)

    @Before
    fun setUp() {
        setUpDevice()
        StubServer.start()
        // The flag and the request log are reset, so nothing set by an earlier test carries over.
        StubServer.failing = false
        StubServer.requests.clear()
    }

    @Test
    fun enablingSchedulesThePeriodicUpdateAndDisablingCancelsIt() {
        // setClass makes the broadcast explicit to MiddleWidget. After idling, single() requires
        // exactly one entry under that name.
        app.sendBroadcast(Intent(AppWidgetManager.ACTION_APPWIDGET_ENABLED).setClass(app, MiddleWidget::class.java))
        idle()
        val scheduled = work("MiddleWidget").single()
        assertEquals(WorkInfo.State.ENQUEUED, scheduled.state)
        assertTrue(work("BigWidget").isEmpty())

        // Disabling cancels the same unique work, and its info remains with the CANCELLED state.
        app.sendBroadcast(Intent(AppWidgetManager.ACTION_APPWIDGET_DISABLED).setClass(app, MiddleWidget::class.java))
        idle()
        assertEquals(WorkInfo.State.CANCELLED, work("MiddleWidget").single().state)
    }

    @Test
    fun bootReschedulesThePlacedWidgetTypes() {
        shadowOf(manager).createWidget(DailyForecastWidget::class.java, R.layout.widget_daily_forecast_semi_transparent)
        // result.get() blocks until the cancel is done, so any work enqueued afterwards comes from
        // the boot broadcast.
        workManager.cancelAllWork().result.get()

        app.sendBroadcast(Intent(Intent.ACTION_BOOT_COMPLETED).setClass(app, BootReceiver::class.java))
        idle()
        // last() reads the newest entry listed under the name.
        assertEquals(WorkInfo.State.ENQUEUED, work("DailyForecastWidget").last().state)
        // Widget types with no placed widget must not have enqueued work.
        listOf("MinimalWidget", "MiddleWidget", "BigWidget").forEach { name ->
            assertTrue(work(name).none { it.state == WorkInfo.State.ENQUEUED })
        }
    }

    @Test
    fun workerUpdatesTheWidgetsOfItsType() {
        val prefs = PreferenceManager.getDefaultSharedPreferences(app)
        val minimal = shadowOf(manager).createWidget(MinimalWidget::class.java, R.layout.widget_universal_semi_transparent)
        val big = shadowOf(manager).createWidget(BigWidget::class.java, R.layout.widget_universal_semi_transparent)
        // Both widgets are 110 units wide and set to show the refresh time, so shown() can look
        // for the last-updated view.
        listOf(minimal, big).forEach { id ->
            manager.updateAppWidgetOptions(id, Bundle().apply {
                putInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH, 110)
                putInt(AppWidgetManager.OPTION_APPWIDGET_MAX_WIDTH, 110)
            })
            prefs.edit().putInt("widget_show_refresh_time$id", 1).apply()
        }
        // The widget id, as a string, keys each widget's own city: Minsk for the minimal widget,
        // Perth for the big one.
        CityHelper.storeCity(prefs, City(null, "Minsk", "BY", 53.9, 27.56), minimal.toString())
        CityHelper.storeCity(prefs, City(null, "Perth", "AU", -31.95, 115.86), big.toString())

        // The input names the minimal type alone.
        val input = Data.Builder().putInt(WidgetHelper.WIDGET_WORKER_PARAM_KEY_TYPE, WidgetHelper.WIDGET_TYPE_MINIMAL).build()
        val request = OneTimeWorkRequest.Builder(WidgetUpdateWorker::class.java).setInputData(input).build()
        workManager.enqueue(request)
        waitFor { shown(minimal) }
        assertEquals(WorkInfo.State.SUCCEEDED, workManager.getWorkInfoById(request.id).get().state)
        assertEquals("Minsk", text(minimal, R.id.widget_city_country))
        // Twenty rounds of idling with 10 ms sleeps give any stray update time to reach the big
        // widget before the check that it stayed bare.
        repeat(20) { idle(); Thread.sleep(10) }
        assertTrue(!shown(big) && text(big, R.id.widget_city_country).isEmpty())
    }

    private fun shown(id: Int) =
        shadowOf(manager).getViewFor(id).findViewById<View>(R.id.widget_last_updated_top).visibility == View.VISIBLE

    private fun text(id: Int, viewId: Int) =
        shadowOf(manager).getViewFor(id).findViewById<TextView>(viewId).text.toString()

    /**
     * get() blocks on the future that WorkManager returns.
     */
    private fun work(name: String) = workManager.getWorkInfosForUniqueWork(name).get()

    /**
     * Gives up after 400 rounds of about 25 ms and fails the test.
     */
    private fun waitFor(condition: () -> Boolean) {
        repeat(400) {
            idle()
            if (condition()) return
            Thread.sleep(25)
        }
        fail("timed out")
    }

    /**
     * Runs every task already posted to the main looper, which Robolectric does not run by itself.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()
}
