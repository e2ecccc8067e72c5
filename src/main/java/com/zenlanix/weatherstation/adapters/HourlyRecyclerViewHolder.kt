/*
 * Holds the views of one hourly forecast row, which has a single temperature view instead of a
 * min/max pair. Binding code fills the views and weatherObject. Tapping the icon shows a
 * DetailsViewHourly popup built from that object and the activity.
 */
package com.zenlanix.weatherstation.adapters

import android.view.View
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.zenlanix.weatherstation.MainActivity
import com.zenlanix.weatherstation.R
import com.zenlanix.weatherstation.details.DetailsViewHourly
import com.zenlanix.weatherstation.entity.WeatherObject
import com.zenlanix.weatherstation.helpers.PopupHelper
import com.zenlanix.weatherstation.temperature.TemperatureViewHourly

class HourlyRecyclerViewHolder(private val mainActivity: MainActivity,itemView: View) : RecyclerView.ViewHolder(itemView) {
    var timeView: TextView = itemView.findViewById(R.id.time_hourly)
    var weatherIcon: ImageView = itemView.findViewById(R.id.weather_icon_hourly)
    var temperatureView: TemperatureViewHourly = itemView.findViewById(R.id.weather_result_hourly)
    /**
     * Unwrapped with !! in the click handler, so it must be set during binding before the icon can
     * be tapped.
     */
    var weatherObject: WeatherObject? = null

    init {
        itemView.apply {
            weatherIcon.setOnClickListener {
                onButtonShowPopupWindowClick(it)
            }
        }
    }

    private fun onButtonShowPopupWindowClick(view: View) {
        val ctx = view.context
        // Built fresh per tap, so the popup reflects the object bound at the time of the click.
        val dv = DetailsViewHourly(ctx)
        dv.setData(weatherObject!!, mainActivity)
        PopupHelper.showPopup(view, dv,null)
    }

}
