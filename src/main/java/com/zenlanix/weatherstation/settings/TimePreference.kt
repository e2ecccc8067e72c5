/*
 * Lets the user pick a time of day in a dialog and stores it as minutes since midnight. The
 * preference holds the value and writes it through its setter. The dialog fragment, made with the
 * preference key, loads that value into a TimePicker and writes back the picked time on OK if the
 * change listener accepts it.
 */
package com.zenlanix.weatherstation.settings

import android.content.Context
import android.content.res.TypedArray
import android.os.Bundle
import android.text.format.DateFormat
import android.util.AttributeSet
import android.view.View
import android.widget.TimePicker
import androidx.preference.DialogPreference
import androidx.preference.PreferenceDialogFragmentCompat
import java.util.Locale

/**
 * A time of day stored as an Int: minutes since midnight, e.g. 1380 for 23:00. DisplayHelper and
 * DisplayOffHelper read the night's beginning and end in this form.
 */
class TimePreference(context: Context, attrs: AttributeSet?) : DialogPreference(context, attrs) {
    /**
     * Each assignment persists the value and rebuilds the summary: e.g. 1380 gives hours 23 and
     * minutes 0, shown as "23:00".
     */
    var minutes: Int = 0
        set(value) {
            field = value
            persistInt(value)
            summary = String.format(Locale.US, "%02d:%02d", value / 60, value % 60)
        }

    override fun onGetDefaultValue(a: TypedArray, index: Int): Any {
        // The XML default is read as a plain integer of minutes, 0 when it is absent.
        return a.getInt(index, 0)
    }

    // A stored value wins over the XML default.
    override fun onSetInitialValue(defaultValue: Any?) {
        // A missing XML default falls back to 0, midnight.
        minutes = getPersistedInt(defaultValue as Int? ?: 0)
    }
}

/**
 * The picker of a [TimePreference]; OK stores the chosen time when the change listener accepts it.
 */
class TimePreferenceDialog : PreferenceDialogFragmentCompat() {
    private lateinit var picker: TimePicker

    override fun onCreateDialogView(context: Context): View {
        picker = TimePicker(context)
        // The picker shows 12 or 24 hours as the device is set; the stored value is minutes either
        // way.
        picker.setIs24HourView(DateFormat.is24HourFormat(context))
        return picker
    }

    override fun onBindDialogView(view: View) {
        super.onBindDialogView(view)
        val minutes = (preference as TimePreference).minutes
        picker.hour = minutes / 60
        picker.minute = minutes % 60
    }

    override fun onDialogClosed(positiveResult: Boolean) {
        if (positiveResult) {
            val timePreference = preference as TimePreference
            // e.g. 7:30 PM gives 19 * 60 + 30 = 1170.
            val minutes = picker.hour * 60 + picker.minute
            if (timePreference.callChangeListener(minutes)) {
                timePreference.minutes = minutes
            }
        }
    }

    companion object {
        fun newInstance(key: String): TimePreferenceDialog {
            val fragment = TimePreferenceDialog()
            // The base fragment finds its preference by the key stored under ARG_KEY.
            fragment.arguments = Bundle(1).apply { putString(ARG_KEY, key) }
            return fragment
        }
    }
}
