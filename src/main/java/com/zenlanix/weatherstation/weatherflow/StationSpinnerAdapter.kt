/*
 * Supplies rows for a spinner that picks a WeatherFlow station from a fixed array. The collapsed
 * view shows only the station name. Each drop-down row shows the name with its id and, when one
 * can be computed, the distance from the saved city, formatted by UnitHelper. The city and the
 * unit formatter are read once at construction, so the rows reflect the settings as they were
 * then.
 */
package com.zenlanix.weatherstation.weatherflow

import android.content.Context
import android.content.SharedPreferences
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.TextView
import androidx.preference.PreferenceManager
import com.zenlanix.weatherstation.R
import com.zenlanix.weatherstation.helpers.CityHelper
import com.zenlanix.weatherstation.helpers.UnitHelper
import com.zenlanix.weatherstation.json.City
import com.zenlanix.weatherstation.location.DistanceHelper

class StationSpinnerAdapter(
    context: Context,
    private val stations: Array<WeatherFlowStation>
) :

    ArrayAdapter<WeatherFlowStation?>(
        context,
        android.R.layout.simple_spinner_item,
        stations
    ) {
    private val sharedPreferences: SharedPreferences =
        PreferenceManager.getDefaultSharedPreferences(context)
    /**
     * Null when CityHelper finds no saved city; the distance lookup then gets null coordinates.
     */
    private val city: City?
    private val unitHelper: UnitHelper

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        val holder: ViewHolder
        val view: View
        if (convertView == null) {
            view = LayoutInflater.from(parent.context)
                .inflate(android.R.layout.simple_spinner_item, parent, false)
            holder = ViewHolder(view.findViewById(android.R.id.text1))
            view.tag = holder
        } else {
            view = convertView
            // The cast holds only because rows for this method are always built above with a
            // ViewHolder tag.
            holder = view.tag as ViewHolder
        }
        // An empty array shows a placeholder instead of indexing into it.
        if (stations.size == 0) {
            holder.text1.text = "---"
        } else {
            val station = stations[position]
            holder.text1.text = station.name
        }
        return view
    }

    override fun getDropDownView(position: Int, convertView: View?, parent: ViewGroup): View {
        val holder: DropDownViewHolder
        val view: View
        if (convertView == null) {
            view = LayoutInflater.from(parent.context)
                .inflate(R.layout.spinner_adapter_wfl_station, parent, false)
            val name = view.findViewById<TextView>(R.id.wfl_station_name)
            val distance = view.findViewById<TextView>(R.id.wfl_station_distance)

            holder = DropDownViewHolder(name, distance)
            view.tag = holder
        } else {
            view = convertView
            // Drop-down rows carry a different holder type from collapsed rows, so the two must
            // not share recycled views.
            holder = view.tag as DropDownViewHolder
        }
        if (stations.size == 0) {
            holder.name.text = "---"
            holder.distance.visibility = View.GONE
        } else {
            val station = stations[position]
            // For example, "Backyard (1234)".
            holder.name.text = station.name + " (" + station.id + ")"
            val distance = DistanceHelper.getDistance(
                city?.lat, city?.lon,
                station.lat, station.lon
            )
            // Without a distance the row is hidden rather than left showing a value from a
            // recycled view.
            if (distance == null) {
                holder.distance.visibility = View.GONE
            } else {
                holder.distance.visibility = View.VISIBLE
                holder.distance.text = unitHelper.getDistance(distance)
            }
        }
        return view
    }

    private class ViewHolder(val text1: TextView)
    private class DropDownViewHolder(val name: TextView, val distance: TextView)

    init {
        setDropDownViewResource(R.layout.spinner_adapter_wfl_station)
        /**
         * This runs after sharedPreferences is set, because that property is declared above this
         * block.
         */
        city = CityHelper.getCity(sharedPreferences)
        unitHelper = UnitHelper(context)
    }
}
