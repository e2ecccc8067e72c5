/*
 * Binds one WeatherObject per hour into a row from weather_hourly_list on a plain horizontal list.
 * The hour text, the icon and one temperature view are filled on every bind, with the temperature
 * taken as the average of each pair of limits.
 */
package com.zenlanix.weatherstation.adapters

import android.view.LayoutInflater
import android.view.ViewGroup

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.zenlanix.weatherstation.MainActivity
import com.zenlanix.weatherstation.R
import com.zenlanix.weatherstation.entity.WeatherObject
import com.zenlanix.weatherstation.helpers.DateTimeHelper
import com.zenlanix.weatherstation.helpers.Helper
import com.zenlanix.weatherstation.icons.WeatherDrawable

/**
 * The hourly forecasts side by side, scrolling when they are more than the list's width holds.
 * Each row shows the hour, the icon for day or night at that time and the temperature in the
 * screen's temperature mode.
 */
class HourlyForecastRecyclerViewAdapter(
    private val mainActivity: MainActivity,
    private val itemList: List<WeatherObject>
) : RecyclerView.Adapter<HourlyRecyclerViewHolder>() {

    override fun onAttachedToRecyclerView(recyclerView: RecyclerView) {
        super.onAttachedToRecyclerView(recyclerView)
        // Set on attach, replacing any earlier manager; the rows keep their own width, so the list
        // scrolls.
        recyclerView.layoutManager = LinearLayoutManager(recyclerView.context, LinearLayoutManager.HORIZONTAL, false)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): HourlyRecyclerViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.weather_hourly_list, parent, false)
        return HourlyRecyclerViewHolder(mainActivity, view)
    }

    override fun onBindViewHolder(holder: HourlyRecyclerViewHolder, position: Int) {
        val weatherObject = itemList[position]
        holder.weatherObject = weatherObject

        // The hour format is fetched with the activity's locale on every bind and applied to the
        // object's time.
        holder.timeView.text = DateTimeHelper.getTimeFormatHours(mainActivity, mainActivity.locale)
            .format(weatherObject.time)
        holder.weatherIcon.setImageDrawable(WeatherDrawable.getDrawable(mainActivity, weatherObject))

        // The unit helper and view mode go first: the temperatures are formatted when set. An hour
        // has one value, so the average of its minimum and maximum is that value.
        val temperatureView = holder.temperatureView
        temperatureView.unitHelper = mainActivity.unitHelper
        temperatureView.viewMode = weatherObject.temperatureViewMode
        // Example: minimum 12.0 and maximum 14.0 give 13.0; the !! requires getAverage to return a
        // value here.
        temperatureView.realTemperature = Helper.getAverage(weatherObject.minTemp, weatherObject.maxTemp)!!.toFloat()
        // The apparent pair may give null, and then no apparent value is set.
        val apparentTemperature = Helper.getAverage(weatherObject.minApparentTemp, weatherObject.maxApparentTemp)
        if (apparentTemperature != null) {
            temperatureView.apparentTemperature = apparentTemperature.toFloat()
        }
        // Read from the activity on each bind.
        temperatureView.hideEqual = mainActivity.hideEqualTemp
    }

    /**
     * One row per hour object.
     */
    override fun getItemCount(): Int = itemList.size
}
