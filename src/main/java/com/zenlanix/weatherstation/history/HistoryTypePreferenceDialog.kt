/*
 * Fills the preference dialog's layout with one radio button per history type and dims the types
 * that are not currently valid. A tap on a dimmed button explains why it cannot be chosen. A tap
 * on any other button stores that code and closes the dialog at once, since there are no OK or
 * Cancel buttons.
 */
package com.zenlanix.weatherstation.history

import android.content.DialogInterface
import android.os.Bundle
import android.view.View
import android.widget.RadioButton

import androidx.appcompat.app.AlertDialog
import androidx.preference.PreferenceDialogFragmentCompat

import com.zenlanix.weatherstation.R

class HistoryTypePreferenceDialog : PreferenceDialogFragmentCompat() {

    /**
     * Keyed by the tag's code string, so the current value's button can be re-checked after a
     * rejected tap.
     */
    private val radioButtons = mutableMapOf<String, RadioButton>()

    override fun onPrepareDialogBuilder(builder: AlertDialog.Builder) {
        builder.setCancelable(true)
        builder.setPositiveButton(null, null)
        builder.setNegativeButton(null, null)
    }

    override fun onBindDialogView(view: View) {
        super.onBindDialogView(view)
        val valuePref: HistoryTypePreference = (preference as HistoryTypePreference)
        // Without shared preferences, no button is bound and none gets a listener.
        val sharedPreferences = (preference.preferenceManager.sharedPreferences ?: return)
        val validTypes = GraphHelper.getValidHistoryTypes(sharedPreferences)
            .map { it.value.toString() }
        for (code in HistoryType.minValue..HistoryType.maxValue) {
            // The layout must contain a RadioButton tagged with every code from minValue to
            // maxValue.
            val radioButton = view.findViewWithTag<RadioButton>(code.toString())
            val typeTag = radioButton.tag as String
            radioButtons[typeTag] = radioButton
            if (!validTypes.contains(radioButton.tag)) {
                // Alpha marks an invalid type. The click handler treats any alpha below 0.9 as
                // disabled, so the two values must stay consistent.
                radioButton.alpha = 0.5F
            }
            if (valuePref.value == typeTag) {
                radioButton.isChecked = true
            }
            radioButton.setOnClickListener {
                if (it.alpha < 0.9) {
                    radioButton.isChecked = false
                    // Undoes the tap by restoring the check on the stored value's button.
                    radioButtons[valuePref.value]?.isChecked = true
                    val alertDialogBuilder = android.app.AlertDialog.Builder(view.context)
                    alertDialogBuilder.setMessage(
                        String.format(
                            getString(R.string.history_type_disabled_alert),
                            radioButton.text
                        )
                    )
                    alertDialogBuilder.setCancelable(true)
                    val alert = alertDialogBuilder.create()
                    alert.show()
                } else {
                    valuePref.value = typeTag
                    // A simulated positive click makes the base fragment report a positive result
                    // when the dialog closes, which triggers onDialogClosed.
                    onClick(dialog as DialogInterface, DialogInterface.BUTTON_POSITIVE)
                    valuePref.summary = radioButton.text
                    dismiss()
                }
            }
        }
    }

    companion object {
        /**
         * The base fragment looks up its preference by the key stored under ARG_KEY.
         */
        fun newInstance(key: String): HistoryTypePreferenceDialog {
            val fragment = HistoryTypePreferenceDialog()
            val b = Bundle(1)
            b.putString(ARG_KEY, key)
            fragment.arguments = b
            return fragment
        }
    }

    override fun onDialogClosed(positiveResult: Boolean) {
        if (positiveResult) {
            val valuePref: HistoryTypePreference = (preference as HistoryTypePreference)
            // The setter has already persisted the value. The listener receives the preference
            // object itself, not the new code.
            preference.callChangeListener(valuePref)
        }
    }
}
