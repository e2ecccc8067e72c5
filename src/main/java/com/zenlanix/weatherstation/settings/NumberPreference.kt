/*
 * Keeps a numeric setting as text, switches the edit field to number input each time the dialog
 * binds it, and refuses any entry that is not a whole number.
 */
package com.zenlanix.weatherstation.settings

import android.content.Context
import android.text.InputType
import android.util.AttributeSet
import androidx.preference.EditTextPreference

/**
 * A whole number kept as a string (the code reads it with PreferencesHelper.getIntAsStringOrSetDefault),
 * typed on the number keyboard so that nothing else can be entered, e.g. the history distance.
 */
class NumberPreference(context: Context, attrs: AttributeSet?) : EditTextPreference(context, attrs) {
    init {
        setOnBindEditTextListener {
            it.inputType = InputType.TYPE_CLASS_NUMBER
        }
    }

    // An empty entry is not stored.
    override fun callChangeListener(newValue: Any?): Boolean {
        // "abc" or "" yields null, so the listeners in super are never asked.
        return newValue.toString().toIntOrNull() != null && super.callChangeListener(newValue)
    }
}
