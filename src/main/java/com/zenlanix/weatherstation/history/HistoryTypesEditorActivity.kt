/*
 * Lets the user pick one history type from a radio group and saves the button's tag as a string in
 * default shared preferences, under a key taken from the launching intent's action. onCreate
 * checks the button matching the saved value or its default, and dims buttons whose tag is not
 * among GraphHelper's valid types. onRadioButtonClicked relies on that dimming to refuse invalid
 * picks; otherwise it saves the tag and closes.
 */
package com.zenlanix.weatherstation.history

import android.app.AlertDialog
import android.os.Bundle
import android.view.View
import android.widget.RadioButton
import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.children
import androidx.preference.PreferenceManager
import com.zenlanix.weatherstation.R
import com.zenlanix.weatherstation.databinding.ActivityHistoryTypesEditorBinding

class HistoryTypesEditorActivity : AppCompatActivity() {
    private lateinit var binding: ActivityHistoryTypesEditorBinding
    /**
     * Set in onCreate so that a refused click can restore it; stays null if no button's tag
     * matches the saved value.
     */
    private var checkedRadioButton: RadioButton? = null
    private lateinit var prefKey: String

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityHistoryTypesEditorBinding.inflate(layoutInflater)
        setContentView(binding.root)
        // The preference key is the part of the intent action after the first dot
        prefKey = intent.action!!.run {
            // For an action "a.b.history_type_line_key" this yields "b.history_type_line_key";
            // with no dot, indexOf returns -1, so the whole action becomes the key.
            substring(indexOf(".") + 1)
        }
        val prefs = PreferenceManager.getDefaultSharedPreferences(this)
        // Only the line key gets the line default; every other key falls back to the bars default.
        val checked = prefs.getString(
            prefKey,
            if (prefKey == "history_type_line_key")
                GraphHelper.historyTypeLineDefault.value.toString()
            else
                GraphHelper.historyTypeBarsDefault.value.toString()
        )

        val validHistoryTypes = GraphHelper.getValidHistoryTypes(prefs).map { it.value.toString() }

        val group = binding.radioGroup
        group.children.forEach { view ->
            // Types that are not currently valid are shown dimmed
            if (!validHistoryTypes.contains(view.tag)) {
                view.alpha = 0.5f
            }
            if (checked == view.tag) {
                (view as RadioButton).apply {
                    isChecked = true
                    checkedRadioButton = this
                }
            }
        }
    }

    fun onRadioButtonClicked(view: View) {
        view as RadioButton
        // The previous button is unchecked before the click is judged, so both branches below must
        // set the final checked state.
        checkedRadioButton?.isChecked = false
        // An alpha of 0.5 marks a type that onCreate found invalid, so a dimmed button shows an
        // alert, nothing is saved and the saved choice stays checked.
        if (view.alpha < 0.9) {
            view.isChecked = false
            checkedRadioButton?.isChecked = true
            val message = String.format(getString(R.string.history_type_disabled_alert), view.text)
            AlertDialog.Builder(this)
                .setMessage(message)
                .setCancelable(true)
                .create()
                .show()
        } else {
            val editor = PreferenceManager.getDefaultSharedPreferences(this).edit()
            // apply() writes in the background, so the activity can close immediately after.
            editor.putString(prefKey, view.tag.toString()).apply()
            onBackPressed()
        }
    }
}
