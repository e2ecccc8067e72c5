/*
 * A dialog preference that stores the chosen history type as its code string, for example "11" for
 * TEMPERATURE. It shows that type's long label as its summary.
 */
package com.zenlanix.weatherstation.history

import android.content.Context
import android.content.res.TypedArray
import android.util.AttributeSet

import androidx.preference.DialogPreference

class HistoryTypePreference(context: Context, attrs: AttributeSet?) :
    DialogPreference(context, attrs) {
    private lateinit var mValue: String
    var value: String
        get() = mValue
        set(v) {
            // The value is persisted on the first assignment even when it equals the current one.
            // Listeners are notified only on a real change.
            val changed = mValue != v
            if (changed || !mValueSet) {
                mValue = v
                mValueSet = true
                persistString(v)
                if (changed) {
                    notifyChanged()
                }
            }
        }
    private var mValueSet = false
    /**
     * The key is read while this field is initialized. The key "history_type_line_key" gets the
     * line default, and every other key gets the bars default.
     */
    private val defaultValue =
        if ((key == "history_type_line_key")) defaultLine else defaultBars

    override fun onGetDefaultValue(a: TypedArray, index: Int): Any? {
        return a.getString(index)
    }

    override fun onSetInitialValue(defValue: Any?) {
        // A persisted code wins, then the XML default, then the key-based default. The result must
        // parse to a valid code, or the next line throws.
        mValue = getPersistedString(defValue as String? ?: defaultValue)
        summary = HistoryType.getLongLabel(context, HistoryType.fromInt(mValue.toInt()))
    }

    companion object {
        private val defaultLine = GraphHelper.historyTypeLineDefault.value.toString()
        private val defaultBars = GraphHelper.historyTypeBarsDefault.value.toString()
    }
}
