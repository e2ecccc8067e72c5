/*
 * Shows a live clock with hours and minutes, optional seconds, an AM/PM marker, the date with a
 * short weekday, and a moon phase image. init inflates the layout, builds every format once and
 * reads the styled attributes. setFormat then picks a prebuilt format and the visible views from
 * showSeconds, smallSeconds and the system 12/24-hour setting. While the view is attached, a
 * main-thread ticker rewrites all text once per second, and a settings observer reruns setFormat
 * whenever system settings change.
 */
package com.zenlanix.weatherstation.clock

import android.content.Context
import android.database.ContentObserver
import android.graphics.Typeface
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.provider.Settings
import android.text.format.DateFormat
import android.util.AttributeSet
import android.util.TypedValue
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.core.text.TextUtilsCompat

import com.zenlanix.weatherstation.R
import com.zenlanix.weatherstation.helpers.DateTimeHelper
import com.zenlanix.weatherstation.helpers.Helper
import com.zenlanix.weatherstation.moon.MoonPhaseHelper

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

class ClockView : LinearLayout {

    /**
     * Created on each attach, and the ticker posts itself back onto it.
     */
    private var mHandler: Handler? = null
    private lateinit var dateTimeHelper: DateTimeHelper
    private lateinit var mFormat: SimpleDateFormat
    private lateinit var format12h: SimpleDateFormat
    private lateinit var format24h: SimpleDateFormat
    private lateinit var format12hWithSeconds: SimpleDateFormat
    private lateinit var format24hWithSeconds: SimpleDateFormat
    private lateinit var formatSeconds: SimpleDateFormat
    private lateinit var formatAmPm: SimpleDateFormat
    private lateinit var timeView: TextView
    private lateinit var secondsView: TextView
    private lateinit var amPmView: TextView
    private lateinit var dateView: TextView
    private lateinit var moonPhaseView: ImageView
    private lateinit var moonPhaseHelper: MoonPhaseHelper
    private var fontSize = 0f
    /**
     * Base text size in pixels, read from the defaultFontSize attribute; fontScale is applied as a
     * percentage of it.
     */
    var defaultFontSize = 0f
    private var mTicker: Runnable? = null
    /**
     * Set on detach so that a tick already queued returns without reposting, which ends the loop.
     */
    private var mTickerStopped = false
    private inner class FormatChangeObserver : ContentObserver(Handler(Looper.getMainLooper())) {
        override fun onChange(selfChange: Boolean) {
            setFormat()
        }
    }

    private val formatChangeObserver = FormatChangeObserver()

    /**
     * Must run before any setter touches the child views, since they are lateinit and only
     * assigned here.
     */
    private fun init(attrs: AttributeSet?, defStyle: Int) {
        val locale = Helper.getLocale(context)
        format12h = SimpleDateFormat("h:mm", locale)
        format24h = SimpleDateFormat("HH:mm", locale)
        format12hWithSeconds = SimpleDateFormat("h:mm:ss", locale)
        format24hWithSeconds = SimpleDateFormat("HH:mm:ss", locale)
        formatSeconds = SimpleDateFormat(":ss", locale)
        // Left-to-right locales get the US AM/PM text, while right-to-left locales keep their own
        // marker.
        val localeAmPm = if (TextUtilsCompat.getLayoutDirectionFromLocale(locale) ==
            View.LAYOUT_DIRECTION_LTR
        ) Locale.US else locale
        formatAmPm = SimpleDateFormat("a", localeAmPm)
        inflate(context, R.layout.clock_view, this)
        timeView = findViewById(R.id.main_time)
        secondsView = findViewById(R.id.seconds)
        amPmView = findViewById(R.id.am_pm)
        dateView = findViewById(R.id.current_date)
        moonPhaseView = findViewById(R.id.moon_phase)

        val array = context.obtainStyledAttributes(attrs, R.styleable.ClockView, defStyle, 0)

        defaultFontSize = array.getDimension(R.styleable.ClockView_defaultFontSize, defaultFontSize)
        // re-applies the current scale so the text sizes follow the default font size
        this.fontScale = fontScale

        // Going through the setter also runs setFormat; all views and formats already exist at
        // this point.
        showSeconds = array.getBoolean(R.styleable.ClockView_showSeconds, showSeconds)
        moonPhaseHelper = MoonPhaseHelper(moonPhaseView,context)
        dateTimeHelper = DateTimeHelper(context)

        array.recycle()
    }

    var showSeconds: Boolean = false
        set(value) {
            field = value
            setFormat()
        }

    private val twentyFourHourMode: Boolean
        get() = DateFormat.is24HourFormat(context)

    /**
     * Percentage of defaultFontSize, e.g. a default of 120px with scale 50 gives a 60px time.
     */
    var fontScale: Int = 100
        set(scale) {
            field = scale
            setFontSize(defaultFontSize * scale / 100.0f)
        }

    /**
     * Seconds and AM/PM are sized relative to the main time; with 60px the seconds get about
     * 27.3px and the marker 25px.
     */
    private fun setFontSize(fontSize: Float) {
        this.fontSize = fontSize
        timeView.setTextSize(TypedValue.COMPLEX_UNIT_PX, fontSize)
        secondsView.setTextSize(TypedValue.COMPLEX_UNIT_PX, fontSize / 2.2f)
        amPmView.setTextSize(TypedValue.COMPLEX_UNIT_PX, fontSize / 2.4f)
    }

    /**
     * Style constant passed to Typeface.create, Typeface.BOLD by default. Each view keeps its own
     * family.
     */
    var fontTypeface: Int = Typeface.BOLD
        set(typeface) {
            field = typeface
            timeView.typeface = Typeface.create(timeView.typeface, typeface)
            secondsView.typeface = Typeface.create(secondsView.typeface, typeface)
            amPmView.typeface = Typeface.create(amPmView.typeface, typeface)
            dateView.typeface = Typeface.create(dateView.typeface, typeface)
        }


    /**
     * Only matters while showSeconds is true. It chooses between a separate, smaller seconds view
     * and seconds written inline in the main format.
     */
    var smallSeconds: Boolean = false
        set(smallSeconds) {
            field = smallSeconds
            setFormat()
        }

    /**
     * The setter forwards the phase, null included, to MoonPhaseHelper to redraw the image. The
     * initial 0.0 is never passed on, since it is assigned without the setter.
     */
    var moonPhase: Double? = 0.0
        set(phase) {
            field = phase
            moonPhaseHelper.updateMoonImage(phase)
        }

    override fun onAttachedToWindow() {
        mTickerStopped = false
        super.onAttachedToWindow()
        // Watches all system settings, including descendants, so toggling 12/24-hour mode re-picks
        // the format without a restart. Registered while attached only, so a discarded clock is
        // not kept by the resolver; a change made while detached is read here.
        context.contentResolver
            .registerContentObserver(
                Settings.System.CONTENT_URI,
                true, formatChangeObserver
            )
        setFormat()
        mHandler = Handler(Looper.getMainLooper())

        /**
         * requests a tick on the next hard-second boundary
         */
        mTicker = Runnable {
            if (mTickerStopped) return@Runnable
            // One Date feeds every field, so time, seconds, marker and date agree within a tick.
            val nowTime = Date()
            timeView.text = mFormat.format(nowTime)
            secondsView.text = formatSeconds.format(nowTime)
            amPmView.text = formatAmPm.format(nowTime)
            dateView.text = dateTimeHelper.getDateStringWithShortWeekDay(nowTime)
            invalidate()
            val now = SystemClock.uptimeMillis()
            // Rounds up to the next whole second of uptime, e.g. now 12345 gives 12345 + 655 =
            // 13000. A now of exactly 13000 yields 14000, so the next tick is never the same
            // instant.
            val next = now + (1000 - now % 1000)
            mHandler!!.postAtTime(mTicker!!, next)
        }
        // The first run happens immediately, so the text is filled on attach instead of up to a
        // second later.
        mTicker!!.run()
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        mTickerStopped = true
        context.contentResolver.unregisterContentObserver(formatChangeObserver)
    }

    /**
     * Each constructor ends in init, which runs after the property initializers, so
     * formatChangeObserver already exists when setters call setFormat.
     */
    constructor(context: Context) : super(context) {
        init(null, 0)
    }

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        init(attrs, 0)
    }

    constructor(context: Context, attrs: AttributeSet, defStyle: Int) : super(context, attrs, defStyle) {
        init(attrs, defStyle)
    }

    /**
     * Pulls 12/24 mode from system settings
     */
    private fun setFormat() {
        // With smallSeconds, the main format drops seconds and the separate view shows them.
        // Without it, the seconds are inline and that view is hidden.
        if (showSeconds) {
            if (smallSeconds) {
                secondsView.visibility = VISIBLE
                mFormat = if (twentyFourHourMode) format24h else format12h
            } else {
                secondsView.visibility = GONE
                mFormat = if (twentyFourHourMode) format24hWithSeconds else format12hWithSeconds
            }
        } else {
            secondsView.visibility = GONE
            mFormat = if (twentyFourHourMode) format24h else format12h
        }
        // The marker is hidden in 24-hour mode because the 24-hour formats carry no AM/PM.
        amPmView.visibility = if (twentyFourHourMode) GONE else VISIBLE
    }

}
