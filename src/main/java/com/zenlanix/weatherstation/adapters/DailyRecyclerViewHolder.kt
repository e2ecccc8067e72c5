/*
 * Holds the views of one daily forecast row and opens a details popup when the weather icon is
 * tapped. Code that binds the row fills the public views and sets weatherObject. A tap builds a
 * DetailsViewDaily from that object and the activity, then hands it to PopupHelper anchored on the
 * icon.
 */
package com.zenlanix.weatherstation.adapters

import android.view.View
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.zenlanix.weatherstation.MainActivity
import com.zenlanix.weatherstation.R
import com.zenlanix.weatherstation.details.DetailsViewDaily
import com.zenlanix.weatherstation.entity.WeatherObject
import com.zenlanix.weatherstation.helpers.PopupHelper
import com.zenlanix.weatherstation.temperature.TemperatureViewDaily

class DailyRecyclerViewHolder(private val mainActivity: MainActivity,itemView: View) :
    RecyclerView.ViewHolder(itemView) {
    var timeView: TextView = itemView.findViewById(R.id.time)
    var weatherIcon: ImageView = itemView.findViewById(R.id.weather_icon)
    var temperatureViewMin: TemperatureViewDaily = itemView.findViewById(R.id.temperature_min)
    var temperatureViewMax: TemperatureViewDaily = itemView.findViewById(R.id.temperature_max)
    var threeDots: TextView = itemView.findViewById(R.id.three_dots)
    /**
     * Read only when the icon is tapped, where it is unwrapped with !!, so it has to be assigned
     * while binding the row.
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
        // A new details view is built on each tap, so it shows whatever object is bound at that
        // moment.
        val dv = DetailsViewDaily(ctx)
        dv.setData(weatherObject!!, mainActivity)
        PopupHelper.showPopup(view, dv,null)
    }
}
