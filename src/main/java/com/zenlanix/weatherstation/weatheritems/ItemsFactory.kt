/*
 * Builds the main screen's weather items panel once, in the constructor, and afterwards only
 * changes the text, visibility and size of the views it made. The constructor reads the stored
 * item list, creates the views of each shown item, keeps them in a map keyed by item and hides
 * them all. setValues keeps the weather data and fills the views through showValues.
 * onSharedPreferenceChanged runs showValues again when a unit setting changes, and it rescales the
 * views when the font scale changes. A change to the item list itself is never applied to existing
 * views, because nothing here rebuilds them.
 */
package com.zenlanix.weatherstation.weatheritems

import android.content.SharedPreferences
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.zenlanix.weatherstation.MainActivity
import com.zenlanix.weatherstation.R
import com.zenlanix.weatherstation.helpers.ColorHelper
import com.zenlanix.weatherstation.helpers.PreferencesHelper
import com.zenlanix.weatherstation.helpers.PressureTendencyHelper
import com.zenlanix.weatherstation.json.WeatherInfo
import com.zenlanix.weatherstation.location.LatLng
import java.util.Date
import kotlin.math.roundToInt

/**
 * The weather items panel of the main screen (the view R.id.weather_items): the shown items of the
 * layout editor's list, in its order, in lines (an item marked "new line" starts one), at the
 * stored font scale. MainActivity builds a new factory when the editor stores its list.
 */
class ItemsFactory(private val activity: MainActivity, private val preferences: SharedPreferences) {

    /**
     * The views of one item: [text] holds the value; the wind, pressure and precipitation items
     * have their own layouts with an arrow or a second text.
     */
    private class ItemViews(
        val root: View,
        val icon: ImageView,
        val text: TextView,
        val secondText: TextView? = null,
        val arrow: ImageView? = null
    )

    /**
     * Every line of the panel is added to this view. It is emptied first, so a new factory
     * replaces the panel that an earlier one built.
     */
    private val container: ViewGroup = activity.findViewById(R.id.weather_items)
    /**
     * Keyed by item and kept in panel order. The stored list holds each item at most once, so no
     * entry is overwritten. showValues and setFontScale walk the map, and the wind, pressure and
     * precipitation helpers look up their views by key.
     */
    private val views = LinkedHashMap<WeatherItem, ItemViews>()
    /**
     * The last data given to setValues, kept so that a unit change can show it again. It is null
     * until then, and until then showValues does nothing.
     */
    private var weatherInfo: WeatherInfo? = null

    init {
        container.removeAllViews()
        var line: LinearLayout? = null
        // Hidden items are dropped before the lines are built, so their new line flag is lost. For
        // example, with A shown, B hidden and marked new line, and C shown, A and C share one
        // line.
        for (info in PersistenceHelper.getWeatherItemInfos(preferences).filter { it.enabled }) {
            // The first shown item always opens a line, whatever its flag says. For example, A (no
            // flag), B (flag) and C (no flag) give the lines [A] and [B, C].
            if (line == null || info.newLine) {
                // Each line is a horizontal LinearLayout as wide as the panel, and the plain items
                // inside it share that width by weight.
                line = LinearLayout(activity).apply { orientation = LinearLayout.HORIZONTAL }
                container.addView(
                    line,
                    LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
                )
            }
            val itemViews = createViews(info.item, line)
            itemViews.icon.setImageResource(info.item.iconId)
            // Nothing shows until setValues gives a value.
            itemViews.root.visibility = View.GONE
            line.addView(itemViews.root)
            views[info.item] = itemViews
        }
        // Runs after every view exists, since it only resizes the views that are in the map.
        setFontScale()
    }

    /**
     * Wind, pressure and minutely precipitation get inflated layouts whose second text or arrow
     * the show helpers fill in later. Every other item gets an icon and a text built in code. The
     * layouts are inflated without attaching because init adds each root to its line itself.
     */
    private fun createViews(item: WeatherItem, parent: ViewGroup): ItemViews {
        val inflater = LayoutInflater.from(activity)
        return when (item) {
            WeatherItem.WIND -> {
                val root = inflater.inflate(R.layout.weather_item_wind, parent, false)
                ItemViews(
                    root, root.findViewById(R.id.wind_icon), root.findViewById(R.id.wind_result),
                    root.findViewById(R.id.wind_label), root.findViewById(R.id.wind_arrow)
                )
            }
            WeatherItem.AIR_PRESSURE -> {
                val root = inflater.inflate(R.layout.weather_item_pressure, parent, false)
                ItemViews(
                    root, root.findViewById(R.id.pressure_icon), root.findViewById(R.id.pressure_result),
                    arrow = root.findViewById(R.id.pressure_tendency_icon)
                )
            }
            WeatherItem.PRECIP_MINUTELY -> {
                val root = inflater.inflate(R.layout.weather_item_precip_minutely, parent, false)
                ItemViews(
                    root, root.findViewById(R.id.precip_minutely_icon), root.findViewById(R.id.precip_minutely_result),
                    root.findViewById(R.id.precip_minutely_label)
                )
            }
            else -> {
                // The plain items: icon and value side by side, sharing the line's width.
                val root = LinearLayout(activity).apply {
                    orientation = LinearLayout.HORIZONTAL
                    gravity = android.view.Gravity.CENTER_VERTICAL
                    // A width of 0 with weight 1 makes the plain items of a line split its width
                    // evenly. For example, three of them get a third each.
                    layoutParams = LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f)
                }
                val icon = ImageView(activity)
                val text = TextView(activity).apply {
                    setTextColor(ColorHelper.getColorFromAttr(R.attr.colorText, activity))
                    // A 4 dp gap between icon and text, rounded to whole pixels.
                    setPadding(dp(4f).roundToInt(), 0, 0, 0)
                }
                // The icon starts at the unscaled size, and setFontScale sets the scaled size once
                // init has built every item.
                root.addView(icon, LinearLayout.LayoutParams(dp(ICON_SIZE_DP).roundToInt(), dp(ICON_SIZE_DP).roundToInt()))
                root.addView(text)
                ItemViews(root, icon, text)
            }
        }
    }

    /**
     * Shows the values of [weatherInfo] in the current units; an item without a value is hidden.
     * The position is not used by any item.
     */
    fun setValues(weatherInfo: WeatherInfo, @Suppress("UNUSED_PARAMETER") latLng: LatLng) {
        // Stored before anything is shown, so that later unit changes can show the same data
        // again.
        this.weatherInfo = weatherInfo
        showValues()
    }

    /**
     * MainActivity passes every changed key, after it has built a new UnitHelper for a unit change.
     */
    fun onSharedPreferenceChanged(preferences: SharedPreferences, key: String) {
        // Any other key is ignored. The unit and number format keys redraw the values from the
        // stored data, while the font scale key only resizes and leaves the texts as they are.
        when (key) {
            FONT_SCALE_KEY -> setFontScale()
            "units_temp_key", "units_pressure_key", "units_wind_key", "units_precip_key", "units_distance_key",
            "pressure_correction_key", "show_temp_decimals_key", "direction_wind_key" -> showValues()
        }
    }

    private fun showValues() {
        // Before the first setValues there is nothing to show, and every item stays hidden.
        val info = weatherInfo ?: return
        for ((item, itemViews) in views) {
            val text = getText(item, info)
            // An item's whole view is hidden when its main value is missing, even if, as with
            // wind, a direction is known.
            itemViews.root.visibility = if (text == null) View.GONE else View.VISIBLE
            itemViews.text.text = text
        }
        // These run after the loop so they can set the visibility of their own parts after the
        // main text is set. Each runs only when that item is in the panel.
        views[WeatherItem.WIND]?.let { showWindDirection(it, info) }
        views[WeatherItem.AIR_PRESSURE]?.let { showPressureTendency(it, info) }
        views[WeatherItem.PRECIP_MINUTELY]?.let { showPrecipStart(it, info) }
    }

    private fun getText(item: WeatherItem, info: WeatherInfo): String? {
        // Read on every call, so the UnitHelper that MainActivity builds after a unit change is
        // used by the next showValues.
        val unitHelper = activity.unitHelper
        // The when names every entry and has no else branch, so a new WeatherItem entry does not
        // compile until it gets a branch here. A null result hides the item.
        return when (item) {
            WeatherItem.WIND -> info.windSpeed?.let { unitHelper.getWindString(it) }
            WeatherItem.AIR_PRESSURE -> info.pressure?.let { unitHelper.getPressureString(it) }
            WeatherItem.HUMIDITY_OUT -> info.humidity?.let { unitHelper.getPercentString(it) }
            WeatherItem.HUMIDITY_IN -> info.humidityIn?.let { unitHelper.getPercentString(it) }
            WeatherItem.PRECIP_PROBABILITY -> info.precipProbability?.let { unitHelper.getPercentString(it) }
            // The strongest intensity of the coming minutes
            WeatherItem.PRECIP_MINUTELY -> info.precipMinutely?.maxOrNull()?.let { unitHelper.getPrecipString(it) }
            WeatherItem.TEMPERATURE -> info.temp?.let { unitHelper.getTempString(it) }
            WeatherItem.APPARENT_TEMPERATURE -> info.apparentTemp?.let { unitHelper.getTempString(it) }
            WeatherItem.TEMPERATURE_IN -> info.tempIn?.let { unitHelper.getTempString(it) }
            WeatherItem.MAX_TEMPERATURE -> getToday(info)?.temperatureMax?.let { unitHelper.getTempString(it) }
            WeatherItem.MIN_TEMPERATURE -> getToday(info)?.temperatureMin?.let { unitHelper.getTempString(it) }
            WeatherItem.DEW_POINT -> info.dewPoint?.let { unitHelper.getTempString(it) }
            WeatherItem.PRECIP_1H -> info.precipIntensity?.let { unitHelper.getPrecipString(it) }
            WeatherItem.PRECIP_24H -> info.precipIntensityTotal?.let { unitHelper.getPrecipTotalString(it) }
            WeatherItem.CLOUDINESS -> info.cloudCover?.let { unitHelper.getPercentString(it) }
            // Rounded to a whole number and shown with no unit. For example, 5.6 gives "6".
            WeatherItem.UV -> info.uvIndex?.roundToInt()?.toString()
            WeatherItem.VISIBILITY -> info.visibility?.let { unitHelper.getDistance(it) }
            WeatherItem.SOLAR_RADIATION -> withUnit(info.solarRadiation, R.string.unit_watt_per_square_meter)
            WeatherItem.OZONE_DENSITY -> withUnit(info.ozone, R.string.unit_dobson_unit)
            WeatherItem.OZONE_CONCENTRATION -> withUnit(info.ozoneConcentration, R.string.unit_microgram_per_cubic_meter)
            // The CO2 value is converted to Double so that withUnit can round and format it like
            // the others.
            WeatherItem.CO2 -> withUnit(info.co2?.toDouble(), R.string.unit_ppm)
            WeatherItem.CO -> withUnit(info.co, R.string.unit_microgram_per_cubic_meter)
            WeatherItem.NO2 -> withUnit(info.no2, R.string.unit_microgram_per_cubic_meter)
            WeatherItem.SO2 -> withUnit(info.so2, R.string.unit_microgram_per_cubic_meter)
            WeatherItem.PM2_5 -> withUnit(info.pm2_5, R.string.unit_microgram_per_cubic_meter)
            WeatherItem.PM10 -> withUnit(info.pm10, R.string.unit_microgram_per_cubic_meter)
            // The two index values are shown as the numbers they hold, with no unit.
            WeatherItem.US_EPA_INDEX -> info.usEpaIndex?.toString()
            WeatherItem.GB_DEFRA_INDEX -> info.gbDefraIndex?.toString()
            // The sunrise value goes into Date(long), which reads it as milliseconds since the
            // epoch.
            WeatherItem.SUNRISE -> info.sunrise?.let { activity.dateTimeHelper.getTimeStringWithMinutesEvtlWithDate(Date(it)) }
            WeatherItem.SUNSET -> info.sunset?.let { activity.dateTimeHelper.getTimeStringWithMinutesEvtlWithDate(Date(it)) }
        }
    }

    // e.g. "412 ppm"
    private fun withUnit(value: Double?, unitId: Int): String? {
        // Rounds to a whole number and adds the unit string after a space. A null value gives
        // null, which hides the item.
        return value?.let { "${it.roundToInt()} ${activity.getString(unitId)}" }
    }

    // Today's daily forecast, else the first one
    private fun getToday(info: WeatherInfo) = info.dailyForecasts.firstOrNull {
        // Compares each forecast's time with the current date and skips forecasts that have no
        // time. With no forecasts at all the result is null, and the max and min items are hidden.
        it.time != null && activity.dateTimeHelper.isSameDay(it.time!!, Date())
    } ?: info.dailyForecasts.firstOrNull()

    /**
     * The direction as set in the wind settings: an arrow turned by the direction (0 arrow, 1 round
     * arrow, 2 reverse arrow) or its name (3).
     */
    private fun showWindDirection(itemViews: ItemViews, info: WeatherInfo) {
        val degree = info.windDeg
        // The setting is stored as a string and read as an int, with 1 (round arrow) as the
        // default. Any value other than 0, 2 or 3 also gives the round arrow.
        val mode = PreferencesHelper.getIntAsStringOrSetDefault(preferences, "direction_wind_key", 1)
        // createViews always gives the wind layout both a label and an arrow, so these !!
        // assertions hold for the WIND views.
        val label = itemViews.secondText!!
        val arrow = itemViews.arrow!!
        if (degree == null) {
            label.visibility = View.GONE
            arrow.visibility = View.GONE
        } else if (mode == 3) {
            label.visibility = View.VISIBLE
            label.text = activity.unitHelper.getWindDirString(degree)
            arrow.visibility = View.GONE
        } else {
            label.visibility = View.GONE
            arrow.visibility = View.VISIBLE
            arrow.setImageResource(
                when (mode) {
                    0 -> R.drawable.arrow
                    2 -> R.drawable.ic_arrow_reverse
                    else -> R.drawable.ic_round_arrow
                }
            )
            // View rotation is clockwise in degrees around the view's centre. For example, 90
            // turns the arrow a quarter turn to the right.
            arrow.rotation = degree.toFloat()
        }
    }

    // The arrow points right for steady pressure, up for rising, down for falling.
    private fun showPressureTendency(itemViews: ItemViews, info: WeatherInfo) {
        // createViews gives only the AIR_PRESSURE views an arrow, so this assertion holds for
        // them.
        val arrow = itemViews.arrow!!
        val code = info.pressureTendencyCode
        // Without a tendency code the arrow is hidden, but its image and rotation are still set
        // below.
        arrow.visibility = if (code == null) View.GONE else View.VISIBLE
        arrow.setImageResource(R.drawable.ic_baseline_arrow)
        arrow.rotation = PressureTendencyHelper.getDegree(code)
    }

    // The time of the first minute with precipitation; none when it stays dry.
    private fun showPrecipStart(itemViews: ItemViews, info: WeatherInfo) {
        val label = itemViews.secondText!!
        // Index i of the minutely list is taken as minute i after info.time. The result is -1 when
        // the list is null or holds no positive value.
        val first = info.precipMinutely?.indexOfFirst { it > 0 } ?: -1
        val time = info.time
        if (first < 0 || time == null) {
            label.visibility = View.GONE
        } else {
            label.visibility = View.VISIBLE
            // For example, first = 3 gives info.time + 180000 ms, three minutes after the time of
            // the data.
            label.text = activity.dateTimeHelper.getTimeStringWithMinutesEvtlWithDate(Date(time + first * 60_000L))
        }
    }

    /**
     * Text and icons at the stored scale in percent (the layout editor's font scale).
     */
    private fun setFontScale() {
        // The scale is stored in percent, with 100 as the default. For example, 150 gives a factor
        // of 1.5, so text becomes 24 sp and icons become 36 dp.
        val scale = preferences.getInt(FONT_SCALE_KEY, 100) / 100f
        for (itemViews in views.values) {
            // Only wind and minutely precipitation have a second text. The arrows keep the size
            // their layouts give them.
            for (text in listOfNotNull(itemViews.text, itemViews.secondText)) {
                text.setTextSize(TypedValue.COMPLEX_UNIT_SP, TEXT_SIZE_SP * scale)
            }
            val size = dp(ICON_SIZE_DP * scale).roundToInt()
            // Assigning the changed params back makes the icon lay itself out again at the new
            // size.
            itemViews.icon.layoutParams = itemViews.icon.layoutParams.apply {
                width = size
                height = size
            }
        }
    }

    /**
     * Converts dp to pixels using the screen density. For example, 24 dp at density 2 is 48 px.
     */
    private fun dp(value: Float): Float =
        TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value, activity.resources.displayMetrics)

    companion object {
        // Read by setFontScale and matched in onSharedPreferenceChanged.
        const val FONT_SCALE_KEY = "weather_item_font_scale_key"
        private const val TEXT_SIZE_SP = 16f
        private const val ICON_SIZE_DP = 24f
    }
}
