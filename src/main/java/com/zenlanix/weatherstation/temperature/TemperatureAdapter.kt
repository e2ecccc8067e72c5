/*
 * Keeps a real and an apparent temperature for two text views, and uses viewMode to decide which
 * value goes to the primary view and which to the secondary. Subclasses supply the view operations
 * through the abstract members, and this class only drives them. Each setter for a temperature,
 * mode, color or hideEqual recomputes the text colors, where it applies, and whether the secondary
 * view is shown, so the views stay consistent after any single assignment. unitHelper must be
 * assigned before any temperature other than NO_TEMPERATURE is set, because formatting goes
 * through it. The companion turns a stored preference into a ViewMode.
 */
package com.zenlanix.weatherstation.temperature

import android.content.Context
import android.content.SharedPreferences
import com.zenlanix.weatherstation.R
import com.zenlanix.weatherstation.helpers.PreferencesHelper
import com.zenlanix.weatherstation.helpers.UnitHelper
import com.zenlanix.weatherstation.upgrade.EntitlementsHelper

abstract class TemperatureAdapter(
    val context: Context,
    val showDecimals: () -> Boolean,
) {

    /**
     * These are base sizes only; assigning them changes no view until fontScale is set again.
     */
    var primaryFontSize: Float = 0f
    var secondaryFontSize: Float = 0f

    var alwaysShowDecimals = false

    var viewMode: ViewMode = ViewMode.RealTemperatureOnly
        set(value) {
            field = value
            manageFieldVisibility()
            // Assigning each temperature to itself reruns its setter, so each value moves to its
            // new primary or secondary view and the colors follow the new mode.
            realTemperature = realTemperature
            apparentTemperature = apparentTemperature
        }

    var realTemperature: Float = NO_TEMPERATURE
        set(value) {
            field = value
            // In ApparentTemperatureOnly the real value still goes to the secondary view, which
            // manageFieldVisibility then hides.
            if (viewMode == ViewMode.RealTemperatureOnly || viewMode == ViewMode.RealTemperaturePrimary) {
                setPrimaryTempViewValue(value)
            } else {
                setSecondaryTempViewValue(value)
            }
            setTextColors()
            manageFieldVisibility()
        }

    var apparentTemperature: Float = NO_TEMPERATURE
        set(value) {
            field = value
            if (viewMode == ViewMode.ApparentTemperatureOnly || viewMode == ViewMode.ApparentTemperaturePrimary) {
                setPrimaryTempViewValue(value)
            } else {
                setSecondaryTempViewValue(value)
            }
            setTextColors()
            manageFieldVisibility()
        }

    /**
     * Scales both base sizes by a percentage; for example, primaryFontSize 40 with scale 150 gives
     * 40 * 150 / 100 = 60.
     */
    open var fontScale = 100
        set(scale) {
            field = scale
            internalPrimaryFontSize = primaryFontSize * scale / 100
            internalSecondaryFontSize = secondaryFontSize * scale / 100
        }

    /**
     * -0x1 is the Int with every bit set, which as an ARGB color is opaque white.
     */
    var fontColorNeutral = -0x1
        set(value) {
            field = value
            setTextColors()
        }
    var fontColorColder = -0x1
        set(value) {
            field = value
            setTextColors()
        }
    var fontColorWarmer = -0x1
        set(value) {
            field = value
            setTextColors()
        }

    lateinit var unitHelper: UnitHelper

    protected abstract var showDegreeSymbol: Boolean

    protected abstract fun setPrimaryTempViewValue(temp: Float)

    protected abstract fun setSecondaryTempViewValue(temp: Float)

    protected abstract fun showSecondaryTemperature()

    protected abstract fun hideSecondaryTemperature()

    protected abstract fun setPrimaryTempViewTextSize(size: Float)

    protected abstract fun setSecondaryTempViewTextSize(size: Float)

    protected abstract fun setPrimaryTempViewTextColor(color: Int)

    protected abstract fun setSecondaryTempViewTextColor(color: Int)

    /**
     * Private mirrors whose setters push the scaled size to the views; only the fontScale setter
     * writes them.
     */
    private var internalPrimaryFontSize: Float = 0f
        set(value) {
            field = value
            setPrimaryTempViewTextSize(field)
        }

    private var internalSecondaryFontSize: Float = 0f
        set(value) {
            field = value
            setSecondaryTempViewTextSize(field)
        }

    var hideEqual = false
        set(value) {
            field = value
            manageFieldVisibility()
        }


    /**
     * The secondary view is hidden in both Only modes. It is also hidden when hideEqual is set and
     * both temperatures format to the same string, for example when both are still NO_TEMPERATURE
     * and show the placeholder.
     */
    private fun manageFieldVisibility() {
        if (viewMode == ViewMode.RealTemperatureOnly ||
            viewMode == ViewMode.ApparentTemperatureOnly ||
            hideEqual && getTempString(realTemperature) == getTempString(apparentTemperature)
        ) hideSecondaryTemperature() else showSecondaryTemperature()
    }


    /**
     * A temperature still at NO_TEMPERATURE shows the placeholder string and never reaches
     * unitHelper.
     */
    protected fun getTempString(temp: Float) = if (temp == NO_TEMPERATURE) dummyTempString
    else unitHelper.getTempString(temp.toDouble(), showDegreeSymbol, alwaysShowDecimals, showDecimals())

    private val dummyTempString: String
        get() =
            context.getString(if (showDegreeSymbol) R.string.dummy_degree else R.string.dummy_temperature_without_degree)


    /**
     * The real temperature always gets the neutral color. The apparent temperature is colored
     * colder or warmer by comparing the raw floats, but it stays neutral whenever both values
     * format to the same text.
     */
    private fun setTextColors() {
        val setRealTempTextColor =
            if (viewMode == ViewMode.RealTemperaturePrimary || viewMode == ViewMode.RealTemperatureOnly) {
                this::setPrimaryTempViewTextColor
            } else {
                this::setSecondaryTempViewTextColor
            }
        val setApparentTempTextColor =
            if (viewMode == ViewMode.ApparentTemperaturePrimary || viewMode == ViewMode.ApparentTemperatureOnly) {
                this::setPrimaryTempViewTextColor
            } else {
                this::setSecondaryTempViewTextColor
            }
        setRealTempTextColor(fontColorNeutral)
        when {
            getTempString(realTemperature) == getTempString(apparentTemperature) -> {
                setApparentTempTextColor(fontColorNeutral)
            }

            apparentTemperature < realTemperature ->
                setApparentTempTextColor(fontColorColder)

            else ->
                setApparentTempTextColor(fontColorWarmer)
        }
    }

    companion object {

        // Placeholder value meaning no temperature is known yet
        const val NO_TEMPERATURE = 1000.0f

        /**
         * Without the pro entitlement the result is always RealTemperatureOnly. The default
         * written is 1 with the entitlement and 0 without it, and unknown stored values fall back
         * to RealTemperatureOnly.
         */
        fun getViewMode(preferences: SharedPreferences): ViewMode {
            val storedValue = PreferencesHelper.getIntAsStringOrSetDefault(
                preferences,
                "temperature_mode_key",
                if (EntitlementsHelper.hasProEntitlement) 1 else 0
            )
            return if (EntitlementsHelper.hasProEntitlement) {
                when (storedValue) {
                    0 -> ViewMode.RealTemperatureOnly
                    1 -> ViewMode.RealTemperaturePrimary
                    2 -> ViewMode.ApparentTemperatureOnly
                    3 -> ViewMode.ApparentTemperaturePrimary
                    else -> ViewMode.RealTemperatureOnly
                }
            } else {
                ViewMode.RealTemperatureOnly
            }
        }

    }
}
