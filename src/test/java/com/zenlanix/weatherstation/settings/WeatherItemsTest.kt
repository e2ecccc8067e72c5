/*
 * Drives the layout editor and the main screen's weather items panel through Robolectric and
 * checks what reaches the screen and the preferences. Each test starts the main screen first, then
 * opens the editor on top. OK, Cancel or Defaults in the editor change the stored item list and
 * font scale, and the main screen is expected to rebuild its panel from them. The `panel` helper
 * turns the panel into nested id lists so whole layouts compare in one assertion. The last two
 * tests call `ItemsFactory` and `PersistenceHelper` directly, without the editor.
 */
package com.zenlanix.weatherstation.settings

import android.util.TypedValue
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.Spinner
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.zenlanix.weatherstation.MainActivity
import com.zenlanix.weatherstation.R
import com.zenlanix.weatherstation.json.WeatherInfo
import com.zenlanix.weatherstation.location.LatLng
import com.zenlanix.weatherstation.weatheritems.ItemInfoElement
import com.zenlanix.weatherstation.weatheritems.ItemMoveCallback
import com.zenlanix.weatherstation.weatheritems.ItemsFactory
import com.zenlanix.weatherstation.weatheritems.LayoutEditorActivity
import com.zenlanix.weatherstation.weatheritems.PersistenceHelper
import com.zenlanix.weatherstation.weatheritems.RecyclerViewAdapter
import com.zenlanix.weatherstation.weatheritems.WeatherItem
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric

/**
 * The layout editor and the weather items panel of the main screen.
 */
class WeatherItemsTest : SettingsTestSupport() {

    /**
     * Builds and resumes the editor, then runs the main looper so its list rows are laid out
     * before a test looks them up by position.
     */
    private fun startEditor() = Robolectric.buildActivity(LayoutEditorActivity::class.java).setup().get().also { idle() }

    private fun list(editor: LayoutEditorActivity) = editor.findViewById<RecyclerView>(R.id.items_editor)

    /**
     * Fails with a NullPointerException if the row at that position is not laid out, so it is only
     * called after an idle.
     */
    private fun enabledBox(editor: LayoutEditorActivity, position: Int) =
        list(editor).findViewHolderForAdapterPosition(position)!!.itemView.findViewById<CheckBox>(R.id.item_enabled)

    private fun click(editor: LayoutEditorActivity, id: Int) {
        editor.findViewById<View>(id).performClick()
        idle()
        // Every editor button except Defaults is expected to close the editor; Defaults only
        // resets the list and the editor stays open.
        assertTrue(editor.isFinishing || id == R.id.button_defaults)
    }

    /**
     * Selects by the index of `percent` in the values array, so the argument must be one of those
     * values and not a display label.
     */
    private fun chooseFontScale(editor: LayoutEditorActivity, percent: String) =
        editor.findViewById<Spinner>(R.id.font_scale_drop_down)
            .setSelection(context.resources.getStringArray(R.array.pref_font_scale_list_values).indexOf(percent))

    /** The panel's lines, each as the ids of its items' views (0 for the plain items). */
    private fun panel(main: MainActivity): List<List<Int>> {
        val container = main.findViewById<ViewGroup>(R.id.weather_items)
        // Views without an id report View.NO_ID (-1), and coerceAtLeast maps it to 0, so plain
        // items compare as 0 and ids stay unchanged.
        return (0 until container.childCount).map { container.getChildAt(it) as ViewGroup }
            .map { line -> (0 until line.childCount).map { line.getChildAt(it).id.coerceAtLeast(0) } }
    }

    private fun text(main: MainActivity, id: Int) = main.findViewById<TextView>(id).text.toString()

    @Test
    fun reorderHideAndFontScaleReachTheMainScreenAfterOk() {
        val main = startMain().get()
        val minutely = listOf(R.id.precip_minutely_layout)
        // The default panel: wind and pressure on the first line, two plain items on the second,
        // the minutely precipitation item alone on the third.
        assertEquals(listOf(listOf(R.id.wind_layout, R.id.pressure_layout), listOf(0, 0), minutely), panel(main))

        val editor = startEditor()
        // Air pressure is dragged above wind, then wind is hidden.
        val list = list(editor)
        // Calls the drag callback's onMove directly with the row holders, moving pressure from
        // position 1 to 0 as a finished drag would. Afterwards wind sits at position 1, which is
        // why the next click on position 1 hides wind.
        ItemMoveCallback(list.adapter as RecyclerViewAdapter).onMove(
            list, list.findViewHolderForAdapterPosition(1)!!, list.findViewHolderForAdapterPosition(0)!!
        )
        // Lets the adapter's move notification relayout the rows, so position 1 resolves to the
        // moved holder.
        idle()
        enabledBox(editor, 1).performClick()
        chooseFontScale(editor, "150")
        click(editor, R.id.button_ok)

        assertEquals(listOf(listOf(R.id.pressure_layout), listOf(0, 0), minutely), panel(main))
        // At 150 percent the pressure value is expected at 24sp, which implies 16sp at the default
        // of 100. The 0.5px tolerance absorbs rounding in the text size.
        val expectedSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 24f, context.resources.displayMetrics)
        assertEquals(expectedSize, main.findViewById<TextView>(R.id.pressure_result).textSize, 0.5f)
    }

    @Test
    fun cancelChangesNothingAndDefaultsRestoreTheDefaults() {
        // Only UV stays enabled; order and line breaks stay those of the defaults.
        val custom = PersistenceHelper.getDefaultWeatherItemInfos().onEach { it.enabled = it.item == WeatherItem.UV }
        // storeWeatherItemInfos returns the preferences editor, so the font scale goes into the
        // same commit.
        PersistenceHelper.storeWeatherItemInfos(preferences, custom).putInt(ItemsFactory.FONT_SCALE_KEY, 75).commit()
        val main = startMain().get()

        val cancelled = startEditor()
        enabledBox(cancelled, 0).performClick()
        chooseFontScale(cancelled, "200")
        click(cancelled, R.id.button_cancel)
        assertEquals(custom, PersistenceHelper.getWeatherItemInfos(preferences))
        assertEquals(75, preferences.getInt(ItemsFactory.FONT_SCALE_KEY, 0))
        // With UV alone the panel has one line holding one view without an id.
        assertEquals(listOf(listOf(0)), panel(main))

        val editor = startEditor()
        click(editor, R.id.button_defaults)
        // Defaults re-checks the first row, which the stored custom list had left unchecked.
        assertTrue(enabledBox(editor, 0).isChecked)
        click(editor, R.id.button_ok)
        assertEquals(PersistenceHelper.getDefaultWeatherItemInfos(), PersistenceHelper.getWeatherItemInfos(preferences))
        assertEquals(100, preferences.getInt(ItemsFactory.FONT_SCALE_KEY, 0))
        // Back to the three default lines, so the main screen rebuilt after OK.
        assertEquals(3, panel(main).size)
    }

    @Test
    fun itemsShowTheValuesInTheChosenUnitsAndHideMissingOnes() {
        val main = startMain().get()
        val factory = ItemsFactory(main, preferences)
        // Tendency code 1 and a wind direction of 90 degrees give the rotations checked below.
        // Minutely precipitation is left out so its item has no value.
        val weather = WeatherInfo(pressure = 1013.0, pressureTendencyCode = 1, windSpeed = 10.0, windDeg = 90.0)
        factory.setValues(weather, LatLng(48.14, 11.58))
        assertEquals(main.unitHelper.getPressureString(1013.0), text(main, R.id.pressure_result))
        // Tendency code 1 turns the icon by -45 degrees; the wind arrow takes windDeg unchanged.
        assertEquals(-45f, main.findViewById<View>(R.id.pressure_tendency_icon).rotation)
        assertEquals(90f, main.findViewById<View>(R.id.wind_arrow).rotation)
        assertEquals(View.GONE, visibility(main, R.id.wind_label))
        // Without a value the item is hidden.
        assertEquals(View.GONE, visibility(main, R.id.precip_minutely_layout))

        // The direction as text and the speed in another unit (the main screen builds its new UnitHelper first).
        preferences.edit().putString("direction_wind_key", "3").putString("units_wind_key", "1").commit()
        // The factory's listener is called directly with the changed key, as the preferences would
        // call it after the commit.
        factory.onSharedPreferenceChanged(preferences, "units_wind_key")
        assertEquals(View.GONE, visibility(main, R.id.wind_arrow))
        assertEquals(main.unitHelper.getWindDirString(90.0), text(main, R.id.wind_label))
        assertEquals(main.unitHelper.getWindString(10.0), text(main, R.id.wind_result))
    }

    @Test
    fun persistenceHelperStoresItsListAsJson() {
        val infos = listOf(ItemInfoElement(WeatherItem.UV, true, false), ItemInfoElement(WeatherItem.WIND, false, true))
        PersistenceHelper.storeWeatherItemInfos(preferences, infos).commit()
        assertEquals(
            """[{"item":"UV","enabled":true,"newLine":false},{"item":"WIND","enabled":false,"newLine":true}]""",
            preferences.getString(PersistenceHelper.WEATHER_ITEMS_KEY, null)
        )
        // The items the stored list lacks follow it, hidden, each once.
        val read = PersistenceHelper.getWeatherItemInfos(preferences)
        assertEquals(infos, read.take(2))
        // Sorting by ordinal and comparing with all enum values shows that every item appears
        // exactly once, with none duplicated or dropped.
        assertEquals(WeatherItem.values().toList(), read.map { it.item }.sortedBy { it.ordinal })
        assertFalse(read.drop(2).any { it.enabled })
        // Each store changes the trigger, so that the main screen rebuilds its items every time.
        assertEquals(1, preferences.getInt(PersistenceHelper.LISTENER_TRIGGER_KEY, 0))
        PersistenceHelper.storeWeatherItemInfos(preferences, read).commit()
        // The counter grows by one per store, even though the list written back equals the stored
        // one.
        assertEquals(2, preferences.getInt(PersistenceHelper.LISTENER_TRIGGER_KEY, 0))
        // Nothing readable: the defaults
        preferences.edit().putString(PersistenceHelper.WEATHER_ITEMS_KEY, "[{").commit()
        // A truncated JSON array cannot be parsed, so the reader falls back to the defaults.
        assertEquals(PersistenceHelper.getDefaultWeatherItemInfos(), PersistenceHelper.getWeatherItemInfos(preferences))
    }
}
