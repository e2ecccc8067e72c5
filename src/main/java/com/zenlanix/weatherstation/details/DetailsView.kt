/*
 * Shared row-filling logic for the weather details popups. A subclass passes its layout, which
 * init inflates into this vertical LinearLayout, and then calls the protected setters from its own
 * setData. Each setter takes an already formatted text or null, and null hides the matching row,
 * so a popup shows only what the data supplied. Formatting goes through the MainActivity's
 * UnitHelper and locale, so values read as they do on the main screen. Views are looked up by id
 * on every call, so a subclass layout must contain every id these setters use.
 */
package com.zenlanix.weatherstation.details

import android.content.Context
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import com.zenlanix.weatherstation.MainActivity
import com.zenlanix.weatherstation.R
import com.zenlanix.weatherstation.helpers.Helper
import com.zenlanix.weatherstation.helpers.UnitHelper
import com.zenlanix.weatherstation.temperature.ViewMode
import com.zenlanix.weatherstation.widget.getArrow
import com.zenlanix.weatherstation.widget.getReverseArrow
import com.zenlanix.weatherstation.widget.getRoundArrow

import java.text.NumberFormat
import kotlin.math.roundToInt

/**
 * The base of the details popups: one row per value, each hidden when its value is missing. The
 * units, wind direction style and temperature settings are the main screen's.
 */
abstract class DetailsView(context: Context, layoutId: Int) : LinearLayout(context) {

    /**
     * Orientation and padding are set first, then the layout is inflated with this view as root,
     * so its views become children of this LinearLayout.
     */
    init {
        orientation = VERTICAL
        // The padding comes from the sdp library's scalable dimension and is the same on all four
        // sides.
        val padding = resources.getDimensionPixelSize(com.intuit.sdp.R.dimen._8sdp)
        setPadding(padding, padding, padding, padding)
        inflate(context, layoutId, this)
    }

    /**
     * Shows [text] in the view [valueId] and its row [layoutId], or hides the row when it is null.
     */
    protected fun setRow(layoutId: Int, valueId: Int, text: String?) {
        // The text is cleared on null as well, so a hidden row keeps no earlier value.
        findViewById<TextView>(valueId).text = text ?: ""
        // Unlike setLine, an empty string still shows the row; only null hides it. The daily popup
        // relies on this.
        findViewById<View>(layoutId).visibility = if (text == null) View.GONE else View.VISIBLE
    }

    /**
     * A text of its own line, hidden when empty.
     */
    protected fun setLine(viewId: Int, text: String?) {
        val view = findViewById<TextView>(viewId)
        view.text = text ?: ""
        // Here an empty string hides the line too. That is why setDescription's "" for a null
        // description hides it.
        view.visibility = if (text.isNullOrEmpty()) View.GONE else View.VISIBLE
    }

    /**
     * The precipitation values (view id to text): each one hidden when missing, the row when all
     * are.
     */
    protected fun setPrecip(vararg values: Pair<Int, String?>) {
        values.forEach { (viewId, text) -> setLine(viewId, text) }
        // The section hides only when every value is null. An empty string keeps the section
        // visible, even though setLine hides that string's own line.
        findViewById<View>(R.id.details_precip_layout).visibility =
            if (values.all { it.second == null }) View.GONE else View.VISIBLE
    }

    protected fun setDescription(description: String?) {
        // capitalizeFirstLetter returns "" for null, which setLine treats as hidden.
        setLine(R.id.details_description, Helper.capitalizeFirstLetter(description))
    }

    /**
     * The values every popup shows, in the units of [unitHelper].
     */
    protected fun setValues(
        mainActivity: MainActivity,
        pressure: Double?,
        windSpeed: Double?,
        windDeg: Double?,
        humidity: Int?,
        cloudCover: Double?,
        dewPoint: Double?,
        uvIndex: Double?,
        ozone: Double?,
        visibility: Double?
    ) {
        val unitHelper = mainActivity.unitHelper
        // Every value is optional, and each null hides only its own row.
        setRow(R.id.details_pressure_layout, R.id.details_pressure, pressure?.let { unitHelper.getPressureString(it) })
        setWind(unitHelper, windSpeed, windDeg)
        setRow(R.id.details_humidity_layout, R.id.details_humidity, humidity?.let { unitHelper.getPercentString(it) })
        setRow(R.id.details_cloudness_layout, R.id.details_cloudness, cloudCover?.let { unitHelper.getPercentString(it) })
        setRow(R.id.details_dewpoint_layout, R.id.details_dewpoint, dewPoint?.let { unitHelper.getTempString(it) })
        // UV is shown with at most one decimal in the activity's locale, so 6.27 becomes "6.3".
        // Ozone has no decimals, so 297.6 becomes "298" followed by the Dobson unit.
        setRow(R.id.details_uv_layout, R.id.details_uv, uvIndex?.let { format(mainActivity, it, 1) })
        setRow(R.id.details_ozone_layout, R.id.details_ozone,
            ozone?.let { format(mainActivity, it, 0) + " " + context.getString(R.string.unit_dobson_unit) })
        setRow(R.id.details_visibility_layout, R.id.details_visibility, visibility?.let { unitHelper.getDistance(it) })
    }

    /**
     * The wind speed, and its direction as the wind direction setting says: 0 arrow, 1 round
     * arrow, 2 reverse arrow (each snapped to 45°), 3 compass text.
     */
    private fun setWind(unitHelper: UnitHelper, windSpeed: Double?, windDeg: Double?) {
        setRow(R.id.details_wind_layout, R.id.details_wind_speed, windSpeed?.let { unitHelper.getWindString(it) })
        val arrowView = findViewById<ImageView>(R.id.details_wind_arrow)
        val dirView = findViewById<TextView>(R.id.details_wind_dir)
        // Both views start hidden, so a previous call leaves no stale arrow or text. A null
        // direction then returns with both still hidden.
        arrowView.visibility = View.GONE
        dirView.visibility = View.GONE
        if (windDeg == null) return
        // Snaps to the nearest multiple of 45. 200° gives 4.44, which rounds to 4, so 180. 350°
        // gives 7.78, which rounds to 8, so 360 rather than 0.
        val angle = (windDeg / 45).roundToInt() * 45
        when (unitHelper.windDirectionPreference) {
            0 -> arrowView.setImageResource(getArrow(angle))
            1 -> arrowView.setImageResource(getRoundArrow(angle))
            2 -> arrowView.setImageResource(getReverseArrow(angle))
            else -> {
                // The compass text uses the exact degrees, not the snapped angle.
                dirView.text = unitHelper.getWindDirString(windDeg)
                dirView.visibility = View.VISIBLE
                // Returns here so the arrow, which only the three arrow styles use, stays hidden.
                return
            }
        }
        arrowView.visibility = View.VISIBLE
    }

    /**
     * The temperature in the temperature mode, without unit: the primary value, the secondary one
     * in brackets when the mode shows both, e.g. "21 (19)". A missing apparent value leaves the
     * real one alone; with hideEqual both are shown only when they read differently.
     */
    protected fun getTemperatureText(
        unitHelper: UnitHelper,
        viewMode: ViewMode,
        hideEqual: Boolean,
        showDecimals: Boolean,
        temperature: Double?,
        apparentTemperature: Double?
    ): String? {
        val real = temperature?.let { unitHelper.getTempString(it, false, false, showDecimals) }
        val apparent = apparentTemperature?.let { unitHelper.getTempString(it, false, false, showDecimals) }
        // When only one of the two is known, it is returned whatever the mode. RealTemperatureOnly
        // therefore still shows the apparent value when the real one is missing. Both null gives
        // null, which hides the row.
        if (real == null || apparent == null) return real ?: apparent
        // The formatted strings are compared. Without decimals, 20.96 and 21.04 both read "21", so
        // they count as equal and only the primary is shown.
        val both = !(hideEqual && real == apparent)
        return when (viewMode) {
            ViewMode.RealTemperatureOnly -> real
            ViewMode.ApparentTemperatureOnly -> apparent
            ViewMode.RealTemperaturePrimary -> if (both) "$real ($apparent)" else real
            ViewMode.ApparentTemperaturePrimary -> if (both) "$apparent ($real)" else apparent
        }
    }

    protected fun format(mainActivity: MainActivity, value: Double, decimals: Int): String {
        // A new format is made on each call, in the activity's locale, so a German locale writes
        // "6,3".
        val format = NumberFormat.getInstance(mainActivity.locale)
        format.maximumFractionDigits = decimals
        return format.format(value)
    }
}
