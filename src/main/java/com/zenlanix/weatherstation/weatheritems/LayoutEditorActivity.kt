/*
 * Lets the user reorder weather items and pick a font scale, then saves both. onCreate loads the
 * saved list from default shared preferences, hands it to the adapter, and attaches an
 * ItemTouchHelper so that drags started through requestDrag move rows. Edits stay in memory until
 * onClickOk writes the list and scale in one apply, while cancel discards them.
 */
package com.zenlanix.weatherstation.weatheritems

import android.content.SharedPreferences
import android.os.Bundle
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import androidx.preference.PreferenceManager
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.RecyclerView
import com.zenlanix.weatherstation.R
import com.zenlanix.weatherstation.databinding.ActivityWeatherItemsEditorBinding

class LayoutEditorActivity : AppCompatActivity(), StartDragListener {

    private lateinit var binding: ActivityWeatherItemsEditorBinding
    private lateinit var weatherItemInfos: List<ItemInfoElement>
    private lateinit var preferences: SharedPreferences
    private lateinit var touchHelper: ItemTouchHelper
    private var recyclerViewAdapter: RecyclerViewAdapter? = null
    private lateinit var scales: List<Int>

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityWeatherItemsEditorBinding.inflate(layoutInflater)
        setContentView(binding.root)
        preferences = PreferenceManager.getDefaultSharedPreferences(this)
        weatherItemInfos = PersistenceHelper.getWeatherItemInfos(preferences)

        // Setup the RecyclerView
        recyclerViewAdapter = RecyclerViewAdapter(this, weatherItemInfos, this)

        // The adapter must implement the touch helper contract, or this cast throws.
        val callback = ItemMoveCallback(recyclerViewAdapter as ItemMoveCallback.ItemTouchHelperContract)
        touchHelper = ItemTouchHelper(callback)
        touchHelper.attachToRecyclerView(binding.itemsEditor)

        binding.itemsEditor.adapter = recyclerViewAdapter

        // Dropdown position i stands for scales[i], so the stored percentage (default 100) becomes
        // a position through indexOf, and onClickOk maps it back.
        scales = resources.getStringArray(R.array.pref_font_scale_list_values).toList()
            .map { it.toInt() }
        val fontScale = preferences.getInt("weather_item_font_scale_key", 100)
        binding.fontScaleDropDown.setSelection(scales.indexOf(fontScale))
    }

    /**
     * Reached through the listener that is passed to the adapter.
     */
    override fun requestDrag(viewHolder: RecyclerView.ViewHolder) {
        touchHelper.startDrag(viewHolder)
    }

    fun onClickOk(view: View) {
        // Storing the list returns an editor, so the font scale goes into the same apply.
        PersistenceHelper.storeWeatherItemInfos(
            PreferenceManager.getDefaultSharedPreferences(this),
            weatherItemInfos
        ).putInt("weather_item_font_scale_key", scales[binding.fontScaleDropDown.selectedItemPosition]).apply()
        finish()
    }

    fun onClickCancel(view: View) {
        finish()
    }

    fun onClickDefaults(view: View) {
        // This replaces the reference but writes nothing, so the defaults are saved only if OK
        // follows.
        weatherItemInfos = PersistenceHelper.getDefaultWeatherItemInfos()
        binding.fontScaleDropDown.setSelection(scales.indexOf(100))
        recyclerViewAdapter?.setData(weatherItemInfos)
        recyclerViewAdapter?.notifyDataSetChanged()
    }
}
