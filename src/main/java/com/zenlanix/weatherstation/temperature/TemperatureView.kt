/*
 * Builds an abstract compound view that shows a primary and a secondary temperature in two
 * TextViews and passes every display property through to a ViewTemperatureAdapter. Construction
 * follows a fixed order: the subclass inflates the layout, the two TextViews are found by id, and
 * the adapter is built around them. Only after that are the XML attributes read and pushed through
 * the properties. Subclasses supply the layout and, through getShowDecimals, the decimals choice.
 */
package com.zenlanix.weatherstation.temperature

import android.content.Context
import android.util.AttributeSet
import android.widget.RelativeLayout
import android.widget.TextView
import com.zenlanix.weatherstation.R
import com.zenlanix.weatherstation.helpers.UnitHelper

abstract class TemperatureView : RelativeLayout {
    /**
     * Set in init. Every property below reads and writes through it, so using any of them before
     * init assigns it throws UninitializedPropertyAccessException.
     */
    private lateinit var adapter: ViewTemperatureAdapter
    var unitHelper: UnitHelper
        get() {
            return adapter.unitHelper
        }
        set(value) {
            adapter.unitHelper = value
        }
    var viewMode: ViewMode
        get() {
            return adapter.viewMode
        }
        set(value) {
            adapter.viewMode = value
        }
    var hideEqual: Boolean
        get() {
            return adapter.hideEqual
        }
        set(value) {
            adapter.hideEqual = value
        }
    var realTemperature: Float
        get() {
            return adapter.realTemperature
        }
        set(value) {
            adapter.realTemperature = value
        }
    var apparentTemperature: Float
        get() {
            return adapter.apparentTemperature
        }
        set(value) {
            adapter.apparentTemperature = value
        }
    var primaryFontSize: Float
        get() {
            return adapter.primaryFontSize
        }
        set(value) {
            adapter.primaryFontSize = value
        }
    var secondaryFontSize: Float
        get() {
            return adapter.secondaryFontSize
        }
        set(value) {
            adapter.secondaryFontSize = value
        }
    var fontScale: Int
        get() {
            return adapter.fontScale
        }
        set(value) {
            adapter.fontScale = value
        }
    var fontColorNeutral: Int
        get() {
            return adapter.fontColorNeutral
        }
        set(value) {
            adapter.fontColorNeutral = value
        }
    var fontColorColder: Int
        get() {
            return adapter.fontColorColder
        }
        set(value) {
            adapter.fontColorColder = value
        }
    var fontColorWarmer: Int
        get() {
            return adapter.fontColorWarmer
        }
        set(value) {
            adapter.fontColorWarmer = value
        }
    protected var showDegreeSymbol: Boolean
        get() {
            return adapter.showDegreeSymbol
        }
        set(value) {
            adapter.showDegreeSymbol = value
        }

    protected var alwaysShowDecimals: Boolean
        get() {
            return adapter.alwaysShowDecimals
        }

        set(value) {
            adapter.alwaysShowDecimals = value
        }

    /**
     * Runs from init while the object is still being constructed, before any subclass property
     * initializers have run. It must add views with ids primary_temperature and
     * secondary_temperature, because init looks both up straight afterwards.
     */
    protected abstract fun inflateLayout()

    /**
     * Passed to the adapter as a function reference rather than a value, so the answer is read
     * whenever the adapter calls it.
     */
    protected abstract fun getShowDecimals(): Boolean

    constructor(context: Context) : super(context) {
        init(null, 0)
    }

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        init(attrs, 0)
    }

    constructor(context: Context, attrs: AttributeSet, defStyle: Int) : super(
        context,
        attrs,
        defStyle
    ) {
        init(
            attrs,
            defStyle
        )
    }

    private fun init(attrs: AttributeSet?, defStyle: Int) {
        inflateLayout()
        val primaryTemperatureView: TextView =
            findViewById(R.id.primary_temperature)
        val secondaryTemperatureView: TextView =
            findViewById(R.id.secondary_temperature)
        // The adapter has to exist before the attribute reads below, because each assignment goes
        // through a setter that writes to it.
        adapter =
            ViewTemperatureAdapter(context, primaryTemperatureView, secondaryTemperatureView, ::getShowDecimals)
        // Load attributes
        val typedArray = context.obtainStyledAttributes(
            attrs,
            R.styleable.TemperatureView, defStyle, 0
        )
        // Missing temperature attributes fall back to NO_TEMPERATURE. The colour and size reads
        // instead default to the adapter's current value, so a missing attribute leaves that value
        // unchanged.
        realTemperature = typedArray.getFloat(R.styleable.TemperatureView_realTemperature, TemperatureAdapter.NO_TEMPERATURE)
        apparentTemperature = typedArray.getFloat(R.styleable.TemperatureView_apparentTemperature, TemperatureAdapter.NO_TEMPERATURE)
        fontColorNeutral = typedArray.getColor(R.styleable.TemperatureView_fontColorNeutral, fontColorNeutral)
        fontColorColder = typedArray.getColor(R.styleable.TemperatureView_fontColorColder, fontColorColder)
        fontColorWarmer = typedArray.getColor(R.styleable.TemperatureView_fontColorWarmer, fontColorWarmer)
        primaryFontSize = typedArray.getDimension(R.styleable.TemperatureView_primaryFontSize, primaryFontSize)
        secondaryFontSize =
            typedArray.getDimension(R.styleable.TemperatureView_secondaryFontSize, secondaryFontSize)
        // Assigns the current scale back to itself only to run the setter, which rescales the
        // secondary view's margins from the originals captured by the adapter.
        fontScale = fontScale
        // Comes after fontScale, so when this is false the adapter's fixed left margin replaces
        // the scaled margin set just above.
        showDegreeSymbol = typedArray.getBoolean(R.styleable.TemperatureView_showDegreeSymbol, true)
        alwaysShowDecimals = typedArray.getBoolean(R.styleable.TemperatureView_alwaysShowDecimals, false)
        // Hands the TypedArray back for reuse, so nothing may be read from it after this.
        typedArray.recycle()
    }
}
