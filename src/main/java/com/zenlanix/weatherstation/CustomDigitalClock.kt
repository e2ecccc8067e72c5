/*
 * Shows the current time as text and redraws it on every whole second while the view is attached.
 * Attaching registers a settings observer, picks the format and starts a self-reposting Runnable
 * on a new Handler. Detaching sets a stop flag that ends that chain and unregisters the observer.
 * setFormat picks one of four fixed patterns from the system 12/24-hour setting and showSeconds.
 * It runs from both constructors, the observer, attach and the showSeconds setter, so mFormat is
 * set before the first tick.
 */
package com.zenlanix.weatherstation

import android.content.Context
import android.database.ContentObserver
import android.os.Handler
import android.os.SystemClock
import android.provider.Settings
import android.text.format.DateFormat
import android.util.AttributeSet

import androidx.appcompat.widget.AppCompatTextView

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

class CustomDigitalClock : AppCompatTextView {
    private var mHandler: Handler? = null
    private var mTicker: Runnable? = null
    private var mTickerStopped = false
    internal lateinit var mFormat: SimpleDateFormat
    /**
     * Fixed to US, so 12-hour output uses English AM/PM markers whatever the device language is.
     */
    val locale: Locale = Locale.US

    private val format12h = SimpleDateFormat("h:mm a", locale)
    private val format24h = SimpleDateFormat("HH:mm", locale)
    private val format12hWithSeconds = SimpleDateFormat("h:mm:ss a", locale)
    private val format24hWithSeconds = SimpleDateFormat("HH:mm:ss", locale)

    /**
     * Setting this switches the pattern immediately; the new text appears on the next tick.
     */
    var showSeconds = false
        set(value){
            field = value
            setFormat()
        }

    /**
     * Read fresh on each access, so every setFormat call sees the current system setting.
     */
    private val twentyFourHourMode: Boolean
        get() {

            return DateFormat.is24HourFormat(context)
        }

    /**
     * Listens for changes to the system settings to pick up a new 12/24 hour setting
     */
    private val mFormatChangeObserver = FormatChangeObserver()

    constructor(context: Context) : super(context) {
        setFormat()
    }

    override fun onAttachedToWindow() {
        // Cleared here because a previous detach left it true; without this, a re-attached clock's
        // first tick would return immediately.
        mTickerStopped = false
        super.onAttachedToWindow()
        // Registered while attached only, so a discarded clock is not kept by the resolver; a
        // change made while detached is read here.
        context.contentResolver
                .registerContentObserver(Settings.System.CONTENT_URI, true, mFormatChangeObserver)
        setFormat()
        mHandler = Handler()

        /**
         * requests a tick on the next hard-second boundary
         */
        mTicker = object : Runnable {
            override fun run() {
                // After detaching, returning without reposting ends the tick chain.
                if (mTickerStopped) {
                    return
                }
                text = mFormat.format(Date())
                invalidate()
                val now = SystemClock.uptimeMillis()
                // Example: with now at 12345 ms uptime, 12345 % 1000 is 345, so next is 12345 +
                // 655 = 13000. Ticks therefore stay aligned to whole seconds however long run
                // takes.
                val next = now + (1000 - now % 1000)
                mHandler!!.postAtTime(mTicker, next)
            }
        }
        // The first tick runs synchronously, so the text is filled in as soon as the view
        // attaches.
        mTicker!!.run()
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        mTickerStopped = true
        context.contentResolver.unregisterContentObserver(mFormatChangeObserver)
    }

    /**
     * Sets the time format according to the system 12/24 hour setting and [showSeconds]
     */
    private fun setFormat() {
        if (twentyFourHourMode) {
            if(showSeconds){
                mFormat = format24hWithSeconds
            }else {
                mFormat = format24h
            }
        } else {
            if(showSeconds){
                mFormat = format12hWithSeconds
            }else {
                mFormat = format12h
            }
        }
    }

    private inner class FormatChangeObserver : ContentObserver(Handler()) {
        override fun onChange(selfChange: Boolean) {
            setFormat()
        }
    }

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        setFormat()
    }
}
