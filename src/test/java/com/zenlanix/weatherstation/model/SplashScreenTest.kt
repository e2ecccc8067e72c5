/*
 * Drives SplashScreenActivity twice within one test. The first start shows the what's-new dialog
 * and waits; only the dialog's positive button starts MainActivity and finishes the splash screen.
 * The dialog lists one row per entry of version_list, each filled from a string array named after
 * that version. The second start finds the state left by the first and goes straight to
 * MainActivity without a dialog.
 */
package com.zenlanix.weatherstation.model

import android.app.AlertDialog
import android.content.DialogInterface
import android.os.Looper
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.zenlanix.weatherstation.MainActivity
import com.zenlanix.weatherstation.R
import com.zenlanix.weatherstation.SplashScreenActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class SplashScreenTest {
    private fun startSplash(): SplashScreenActivity {
        val activity = Robolectric.buildActivity(SplashScreenActivity::class.java).setup().get()
        // setup runs create, start and resume; idling the main looper then runs whatever the
        // splash screen posted, such as showing the dialog or starting the next screen.
        shadowOf(Looper.getMainLooper()).idle()
        return activity
    }

    @Test
    fun whatsNewShownOnceThenMainScreen() {
        val first = startSplash()
        val dialog = ShadowAlertDialog.getLatestAlertDialog() as AlertDialog
        assertTrue(dialog.isShowing)
        // While the dialog is up, no other activity has been started.
        assertNull(shadowOf(first).nextStartedActivity)

        // every version of version_list is a row, the newest first, with its entries
        val resources = first.resources
        val versions = resources.getStringArray(R.array.version_list)
        val recycler = dialog.findViewById<RecyclerView>(R.id.whats_new_recycler_view)
        val adapter = recycler.adapter!!
        assertEquals(versions.size, adapter.itemCount)
        val holder = adapter.createViewHolder(recycler, 0)
        adapter.bindViewHolder(holder, 0)
        // Version names in version_list use underscores, which the row shows as dots.
        assertEquals(versions[0].replace('_', '.'), holder.itemView.findViewById<TextView>(R.id.whats_new_version).text)
        val entries = resources.getStringArray(
            resources.getIdentifier("whats_new_${versions[0]}", "array", first.packageName)
        )
        assertEquals(entries.size, holder.itemView.findViewById<LinearLayout>(R.id.version_entries).childCount)

        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(MainActivity::class.java.name, shadowOf(first).nextStartedActivity.component!!.className)
        assertTrue(first.isFinishing)

        // Clears Robolectric's record of the latest dialog, so the null check below sees only
        // dialogs of the second start.
        ShadowDialog.reset()
        val second = startSplash()
        assertNull(ShadowDialog.getLatestDialog())
        assertEquals(MainActivity::class.java.name, shadowOf(second).nextStartedActivity.component!!.className)
    }
}
