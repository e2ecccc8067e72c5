/*
 * Helpers the station source tests share. The first two move Robolectric's paused main looper
 * forward, since screens post their answers there from background requests. `offline` stops the
 * stub server for a block and restarts it afterwards. The other helpers check how login screens
 * show a button as blocked or usable, and whether a view is shown.
 */
package com.zenlanix.weatherstation.stations

import android.os.Looper
import android.view.View
import android.widget.Button
import org.junit.Assert.assertEquals
import org.robolectric.Shadows.shadowOf
import stubserver.StubServer

/**
 * What the station source tests share: waiting for the screens' requests, taking the services off
 * the network and telling the login screens' blocked buttons from usable ones.
 */
object StationsTestSupport {
    /**
     * Runs every task queued on the main looper, including results posted from background work.
     */
    fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /**
     * Polls every 20 ms and idles the main looper between checks, so callbacks the condition
     * depends on get to run. After 10 seconds `check` throws an IllegalStateException naming
     * `what`.
     */
    fun waitFor(what: String, done: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (!done()) {
            check(System.currentTimeMillis() < end) { "timed out waiting for $what" }
            Thread.sleep(20)
            idle()
        }
    }

    /** Runs [block] while nothing answers on the services' host, as without a connection. */
    fun offline(block: () -> Unit) {
        StubServer.stop()
        try {
            block()
        } finally {
            // Restarted in finally so the server runs again for the rest of the test even if the
            // block throws.
            StubServer.start()
        }
    }

    /** The login screens block a button by making it unclickable and dimming it. */
    fun assertUsable(usable: Boolean, button: Button) {
        // Blocked buttons stay enabled but are not clickable, so isClickable is checked rather
        // than isEnabled.
        assertEquals(usable, button.isClickable)
        // The alpha must be exactly 1.0 or 0.5; any other dimming fails.
        assertEquals(if (usable) 1.0f else 0.5f, button.alpha)
    }

    fun shown(view: View) = view.visibility == View.VISIBLE
}
