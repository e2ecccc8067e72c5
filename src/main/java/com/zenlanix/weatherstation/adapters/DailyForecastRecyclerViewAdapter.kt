/*
 * Binds one WeatherObject per day into a row inflated from weather_daily_list, and puts its own
 * horizontal layout manager on the list it is attached to. Both of a day's temperatures go through
 * setTemperatures, which feeds the view in the order the view needs.
 */
package com.zenlanix.weatherstation.adapters

import android.view.LayoutInflater
import android.view.ViewGroup

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.zenlanix.weatherstation.MainActivity
import com.zenlanix.weatherstation.R
import com.zenlanix.weatherstation.entity.WeatherObject
import com.zenlanix.weatherstation.icons.WeatherDrawable
import com.zenlanix.weatherstation.temperature.TemperatureViewDaily

/**
 * The daily forecasts side by side, sharing the list's width. Each row shows the short week day,
 * the day's icon and its minimum and maximum in the screen's temperature mode.
 */
class DailyForecastRecyclerViewAdapter(
    private val mainActivity: MainActivity,
    private val itemList: List<WeatherObject>
) : RecyclerView.Adapter<DailyRecyclerViewHolder>() {

    override fun onAttachedToRecyclerView(recyclerView: RecyclerView) {
        super.onAttachedToRecyclerView(recyclerView)
        // Set on attach, so it replaces any layout manager the list had before.
        recyclerView.layoutManager =
            SpanningLinearLayoutManager(recyclerView.context, LinearLayoutManager.HORIZONTAL, false)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): DailyRecyclerViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.weather_daily_list, parent, false)
        return DailyRecyclerViewHolder(mainActivity, view)
    }

    override fun onBindViewHolder(holder: DailyRecyclerViewHolder, position: Int) {
        val weatherObject = itemList[position]
        // The holder keeps the bound object, and rebinding a recycled row replaces it.
        holder.weatherObject = weatherObject

        // The day comes from the object's time, formatted by the activity's date helper.
        holder.timeView.text = mainActivity.dateTimeHelper.getWeekDayStringShort(weatherObject.time)
        holder.weatherIcon.setImageDrawable(WeatherDrawable.getDrawable(mainActivity, weatherObject))

        // Minimum and maximum use separate views but the same steps.
        setTemperatures(holder.temperatureViewMin, weatherObject, weatherObject.minTemp, weatherObject.minApparentTemp)
        setTemperatures(holder.temperatureViewMax, weatherObject, weatherObject.maxTemp, weatherObject.maxApparentTemp)
    }

    // The unit helper and view mode go first: the temperatures are formatted when set. Without an
    // apparent value the view keeps its placeholder for it.
    private fun setTemperatures(view: TemperatureViewDaily, weatherObject: WeatherObject, temp: Double, apparentTemp: Double?) {
        view.unitHelper = mainActivity.unitHelper
        view.viewMode = weatherObject.temperatureViewMode
        view.realTemperature = temp.toFloat()
        if (apparentTemp != null) {
            view.apparentTemperature = apparentTemp.toFloat()
        }
        // Read from the activity on each bind, so a changed setting shows on the next bind.
        view.hideEqual = mainActivity.hideEqualTemp
    }

    /**
     * One row per object; an empty list shows no rows.
     */
    override fun getItemCount(): Int = itemList.size
}
