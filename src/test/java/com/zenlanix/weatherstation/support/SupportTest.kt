/*
 * Tests the support request screen against the stub server's support endpoint. `setUp` opens the
 * screen with a position extra, which shows up as the first metadata row. The tests check when OK
 * is enabled, what a successful post contains, the email fallback after a server failure, and that
 * closing the screen during a slow post shows no failure dialog. `support` and `ok` are getters,
 * so every use looks the views up again through the current controller. `SupportApi.received`
 * records only requests the server accepted. It is cleared in `setUp`, and `failing` is reset in
 * `tearDown` so a failure does not carry into the next test.
 */
package com.zenlanix.weatherstation.support

import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.os.Looper
import android.view.View
import android.widget.Button
import android.widget.CheckBox
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import com.zenlanix.weatherstation.R
import com.zenlanix.weatherstation.upgrade.EntitlementsHelper
import org.junit.After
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
import org.robolectric.android.controller.ActivityController
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import stubserver.StubServer
import stubserver.SupportApi
import java.util.concurrent.CountDownLatch

@RunWith(RobolectricTestRunner::class)
class SupportTest {
    private val app = RuntimeEnvironment.getApplication()
    private lateinit var controller: ActivityController<SupportActivity>
    private val support get() = controller.get()
    private val ok get() = support.findViewById<Button>(R.id.support_ok_btn)

    @Before
    fun setUp() {
        StubServer.start()
        SupportApi.received.clear()
        // The position text becomes the value of the first metadata row, under the coordinates
        // key.
        val intent = Intent(app, SupportActivity::class.java).putExtra("position", "48.1400; 11.5800")
        controller = Robolectric.buildActivity(SupportActivity::class.java, intent).setup()
    }

    @After
    fun tearDown() {
        StubServer.failing = false
    }

    private fun fill(email: String, description: String) {
        support.findViewById<TextView>(R.id.support_email_address).text = email
        support.findViewById<TextView>(R.id.support_description).text = description
    }

    private fun waitFor(condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (!condition()) {
            check(System.currentTimeMillis() < end) { "timed out" }
            Thread.sleep(20)
            shadowOf(Looper.getMainLooper()).idle()
        }
    }

    @Test
    fun okNeedsValidEmailAndDescriptionOf1To1000Characters() {
        // With both fields empty, OK starts disabled.
        assertFalse(ok.isEnabled)
        // Each row is email, description and the expected enabled state. Blank descriptions, an
        // address without a full domain and 1001 characters are rejected; 1 and 1000 characters
        // are accepted.
        for ((email, description, enabled) in listOf(
            Triple("user@example.com", "", false),
            Triple("user@example.com", "   ", false),
            Triple("user@example.com", "x", true),
            Triple("user@example", "x", false),
            Triple("user@example.com", "x".repeat(1000), true),
            Triple("user@example.com", "x".repeat(1001), false)
        )) {
            fill(email, description)
            assertEquals("$email / ${description.length}", enabled, ok.isEnabled)
        }
        // The counter shows the length of the last description filled in, the 1001-character one.
        assertEquals("1001", support.findViewById<TextView>(R.id.support_header_char_count).text.toString())
    }

    @Test
    fun sendingPostsTheCheckedDataAndCloses() {
        val list = support.findViewById<RecyclerView>(R.id.support_meta_data)
        val row = list.findViewHolderForAdapterPosition(0)!!.itemView
        assertEquals("48.1400; 11.5800", row.findViewById<TextView>(R.id.support_request_data_item_value).text)
        // Unchecking the first row's box leaves the coordinates out of the request.
        row.findViewById<CheckBox>(R.id.support_request_data_item_header).performClick()
        fill("user@example.com", "The radar stays empty.")

        ok.performClick()
        // The post runs in the background, and the screen finishes once it succeeds.
        waitFor { support.isFinishing }

        val request = SupportApi.received.single()
        assertEquals("user@example.com", request.emailAddress)
        assertEquals("The radar stays empty.", request.description)
        assertFalse(request.metaData.containsKey("coordinates"))
        assertEquals("1.18.6-pro", request.metaData["version"])
        assertEquals("", request.metaData["purchases"])
        assertEquals(EntitlementsHelper.appUserId, request.metaData["purchases-user-id"])
        // The count covers every metadata entry sent, with the unchecked coordinates already
        // removed.
        assertEquals(14, request.metaData.size)
        assertEquals(app.getString(R.string.support_req_submission_ok), ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun serverFailureOffersEmail() {
        // A mail app that handles ACTION_SEND with message/rfc822 is registered, so the email
        // fallback has an activity to resolve to.
        val mail = ComponentName("org.example.mail", "org.example.mail.Compose")
        shadowOf(app.packageManager).apply {
            addActivityIfNotPresent(mail)
            addIntentFilterForActivity(mail, IntentFilter(Intent.ACTION_SEND, "message/rfc822").apply {
                addCategory(Intent.CATEGORY_DEFAULT)
            })
        }
        // With failing set, the stub server refuses the post, which leads to the failure dialog.
        StubServer.failing = true
        fill("user@example.com", "No weather shown.")

        ok.performClick()
        waitFor { ShadowDialog.getLatestDialog() != null }

        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        assertEquals(app.getString(R.string.support_req_submission_failed),
            dialog.findViewById<TextView>(android.R.id.message)!!.text.toString())
        assertFalse(support.isFinishing)
        // After the failure the screen stays open and OK is usable again for another try.
        assertTrue(ok.isEnabled)
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        // Runs the main-thread work the button triggers before the started activity is read.
        shadowOf(Looper.getMainLooper()).idle()
        val email = shadowOf(support).nextStartedActivity
        assertEquals(Intent.ACTION_SEND, email.action)
        // The mail body starts with the description, a blank line and then the metadata lines; the
        // coordinates are included because their box was left checked.
        assertTrue(email.getStringExtra(Intent.EXTRA_TEXT)!!.startsWith("No weather shown.\n\ncoordinates: 48.1400; 11.5800\n"))
        // The refused post was never recorded as received.
        assertTrue(SupportApi.received.isEmpty())
    }

    @Test
    fun closingTheScreenWhileSendingShowsNoFailure() {
        val answer = CountDownLatch(1)
        // This route holds the server's answer until the latch is released, so the request is
        // still open when the screen closes.
        StubServer.route("/api/SupportRequest") { answer.await(); StubServer.status(500) }
        try {
            StubServer.requests.clear()
            fill("user@example.com", "No weather shown.")
            ok.performClick()
            // Waits until the server got the post, so the screen is closed while sending and not
            // before.
            waitFor { StubServer.requests.any { it.path == "/api/SupportRequest" } }
            controller.pause().stop().destroy()
            // The wait indicator disappears once the activity is destroyed. No dialog may appear
            // afterwards, even though the request is still open.
            waitFor { support.findViewById<View>(R.id.please_wait).visibility == View.GONE }
            assertNull(ShadowDialog.getLatestDialog())
        } finally {
            // Releasing the latch lets the held answer finish. Registering the support routes
            // again replaces the blocking handler for later tests.
            answer.countDown()
            SupportApi.register(StubServer)
        }
    }
}
