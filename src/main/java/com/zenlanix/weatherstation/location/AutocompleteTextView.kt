package com.zenlanix.weatherstation.location

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.util.AttributeSet
import android.widget.ProgressBar
import androidx.appcompat.widget.AppCompatAutoCompleteTextView

/**
 * A subclass of [AppCompatAutoCompleteTextView] that implements a delayed
 * auto-complete. This will make API auto-complete suggestions more user friendly. The
 * following properties can be set:
 *
 * - Auto-complete delay (time in ms before after a keystroke before a search is initiated).
 * - Loading indicator (spinner to show auto-complete searches are occuring).
 *
 * Searches are only started once the auto-complete threshold (number of characters) is reached.
 */
class AutocompleteTextView : AppCompatAutoCompleteTextView {
    var autoCompleteDelay = DEFAULT_AUTOCOMPLETE_DELAY
    var loadingIndicator: ProgressBar? = null

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)

    /**
     * Bound to the main looper, so the delayed filtering runs on the UI thread.
     */
    private val mHandler: Handler = object : Handler(Looper.getMainLooper()) {
        override fun handleMessage(msg: Message) {
            // Calls the superclass filtering directly, since calling this class's override would
            // only queue another delayed message. The message is built without arg1, so the key
            // code passed on is always 0.
            super@AutocompleteTextView.performFiltering(msg.obj as CharSequence, msg.arg1)
        }
    }

    override fun performFiltering(text: CharSequence, keyCode: Int) {
        // check if there is a minimum length for searches, for example 3 characters.
        // if it shorter than that, do not do an auto-complete search.
        if (text.isNotEmpty() && text.length < autocompleteThreshold) {
            return
        }
        // The indicator is shown as soon as typing is seen, before the delay runs out.
        // onFilterComplete hides it again.
        loadingIndicator?.visibility = VISIBLE
        // needed to make a delay before auto-complete search,
        // we create a message with keyCode and input text
        // and send it to a handler
        mHandler.removeMessages(MESSAGE_TEXT_CHANGED)
        mHandler.sendMessageDelayed(
            mHandler.obtainMessage(MESSAGE_TEXT_CHANGED, text), autoCompleteDelay
        )
    }

    /**
     * Overridden from [AutoCompleteTextView].
     * Is called when the search is complete.
     * Hides the loading indicator.
     * @param count
     */
    override fun onFilterComplete(count: Int) {
        loadingIndicator?.visibility = GONE
        super.onFilterComplete(count)
    }

    companion object {
        // This is used as a message number, to differentiate from other messages
        private const val MESSAGE_TEXT_CHANGED = 100

        // Auto-complete delay in milliseconds
        private const val DEFAULT_AUTOCOMPLETE_DELAY: Long = 750

        // API auto-complete threshold (the minimum amount of characters needed to trigger auto-complete)
        const val autocompleteThreshold = 3
    }
}
