/*
 * Exercises both history type pickers through the shared settings helpers: the preference dialog
 * opened from the history screen, and HistoryTypesEditorActivity started with an edit action. Both
 * compare their buttons against the valid types GraphHelper derives from the current preferences.
 * An invalid pick is refused with an alert, storing nothing and keeping the picker open, while a
 * valid pick is stored under the key being edited.
 */
package com.zenlanix.weatherstation.settings

import android.content.Intent
import android.view.View
import android.widget.RadioButton
import com.zenlanix.weatherstation.R
import com.zenlanix.weatherstation.history.GraphHelper
import com.zenlanix.weatherstation.history.HistoryType
import com.zenlanix.weatherstation.history.HistoryTypesEditorActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric

/**
 * The two pickers of a history type, the settings dialog and the editor screen: each shows every
 * type, dims those the sources cannot fill, refuses them with the alert and stores a valid choice.
 */
class HistoryTypePickerTest : SettingsTestSupport() {

    /**
     * A getter, so the valid set is read from the preferences each time it is used.
     */
    private val valid get() = GraphHelper.getValidHistoryTypes(preferences)
    /**
     * Assumes the default preferences leave at least one type invalid; if none is, first throws
     * and every test here fails.
     */
    private val invalid get() = HistoryType.values().first { it !in valid }

    /**
     * Each button is tagged with the type's value as text, not with its name.
     */
    private fun button(root: View, type: HistoryType) = root.findViewWithTag<RadioButton>(type.value.toString())

    /** Every type has its labelled button, dimmed when not valid; a dimmed one is refused with the alert. */
    private fun assertDimsAndRefuses(root: View) {
        for (type in HistoryType.values()) {
            assertEquals(HistoryType.getLongLabel(context, type), button(root, type).text.toString())
            assertEquals(type.name, if (type in valid) 1f else 0.5f, button(root, type).alpha)
        }
        button(root, invalid).performClick()
        val text = button(root, invalid).text
        // The alert formats the button's label into the disabled message.
        assertEquals(String.format(context.getString(R.string.history_type_disabled_alert), text), alertMessage())
    }

    @Test
    fun theSettingsDialogDimsRefusesAndStores() {
        val history = open(startSettings(), "history_screen_key")
        tap(history, "history_type_bars_key")
        val dialog = dialog(history)
        assertDimsAndRefuses(dialog.window!!.decorView)
        assertFalse(preferences.contains("history_type_bars_key"))
        assertTrue(dialog.isShowing)

        // A valid type other than the default, so the stored string can only come from this pick.
        val choice = valid.last { it != GraphHelper.historyTypeBarsDefault }
        button(dialog.window!!.decorView, choice).performClick()
        idle()
        assertEquals(choice.value.toString(), preferences.getString("history_type_bars_key", null))
        assertFalse(dialog.isShowing)
    }

    @Test
    fun theEditorScreenDimsRefusesAndStores() {
        // The key is the part of the action after its first dot.
        val intent = Intent(context, HistoryTypesEditorActivity::class.java).setAction("edit.history_type_line_key")
        val editor = Robolectric.buildActivity(HistoryTypesEditorActivity::class.java, intent).setup().get()
        val root = editor.window.decorView
        // Nothing is stored yet, so the default line type starts checked.
        assertTrue(button(root, GraphHelper.historyTypeLineDefault).isChecked)
        assertDimsAndRefuses(root)
        assertFalse(preferences.contains("history_type_line_key"))

        val choice = valid.first { it != GraphHelper.historyTypeLineDefault }
        button(root, choice).performClick()
        // The editor stores the choice at once on click and then finishes.
        assertEquals(choice.value.toString(), preferences.getString("history_type_line_key", null))
        assertTrue(editor.isFinishing)
    }
}
