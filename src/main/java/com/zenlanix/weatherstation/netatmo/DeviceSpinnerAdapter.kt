/*
 * Spinner adapter that shows a device's name in the closed spinner. In the drop-down it shows the
 * name, city and country, and the distance from the city stored in shared preferences. The city
 * and UnitHelper are read once, at construction, so this instance does not see a later change to
 * the stored city. Both views reuse convertView and keep their TextViews in a holder set as the
 * view tag, which avoids repeated findViewById lookups.
 */
package com.zenlanix.weatherstation.netatmo

import android.content.Context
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
import com.zenlanix.weatherstation.netatmo.api.Device

class DeviceSpinnerAdapter(
    context: Context,
    private val devices: Array<Device>
) :
    ArrayAdapter<Device>(
        context,
        android.R.layout.simple_spinner_item,
        devices
    ) {

    /**
     * May be null. Its coordinates then reach DistanceHelper as null values.
     */
    private val city: City?

    private val unitHelper: UnitHelper

    init {
        setDropDownViewResource(R.layout.spinner_adapter_netatmo_station)
        val sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context)
        city = CityHelper.getCity(sharedPreferences)
        unitHelper = UnitHelper(context)
    }

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {

        // A freshly inflated view gets its holder tag at once, so the cast below also works when
        // the view is recycled later.
        val view = convertView ?: run {
            val inflatedView =
                LayoutInflater.from(parent.context)
                    .inflate(android.R.layout.simple_spinner_item, parent, false)

            inflatedView.tag = ViewHolder(inflatedView.findViewById(android.R.id.text1) as TextView)

            inflatedView
        }

        val holder = view.tag as ViewHolder

        // An empty devices array shows a "---" placeholder instead of indexing into the array.
        if (devices.isEmpty())
            holder.text1.text = "---"
        else {
            val device = devices[position]
            holder.text1.text = device.name
        }

        return view
    }

    /**
     * Uses the custom station layout set in init. The holder here has three fields, so it is a
     * different type from the one getView uses.
     */
    override fun getDropDownView(position: Int, convertView: View?, parent: ViewGroup): View {

        val view = convertView ?: run {
            val inflatedView =
                LayoutInflater.from(parent.context)
                    .inflate(R.layout.spinner_adapter_netatmo_station, parent, false)

            inflatedView.tag = DropDownViewHolder(
                inflatedView.findViewById(R.id.netatmo_station_name) as TextView,
                inflatedView.findViewById(R.id.netatmo_station_city_country) as TextView,
                inflatedView.findViewById(R.id.netatmo_station_distance) as TextView
            )

            inflatedView
        }


        val holder = view.tag as DropDownViewHolder

        // The empty case hides the distance row as well, so no stale value stays on a recycled
        // view.
        if (devices.isEmpty()) {
            holder.name.text = "---"
            holder.cityCountry.text = "---"
            holder.distance.visibility = View.GONE
        } else {
            val device = devices[position]
            holder.name.text = device.name
            holder.cityCountry.text = "${device.city}, ${device.country}"

            // Measures from the stored city to the device's coordinates. Either pair may be
            // missing.
            val distance =
                DistanceHelper.getDistance(
                    city?.lat,
                    city?.lon,
                    device.latitude,
                    device.longitude
                )
            // A null result hides the field. Otherwise UnitHelper formats the distance, and the
            // view is made visible again because a recycled view may have been hidden.
            if (distance == null) {
                holder.distance.visibility = View.GONE
            } else {
                holder.distance.visibility = View.VISIBLE
                holder.distance.text =
                    unitHelper.getDistance(distance)
            }
        }

        return view
    }

    private class DropDownViewHolder(
        val name: TextView,
        val cityCountry: TextView,
        val distance: TextView
    )

    private class ViewHolder(
        val text1: TextView
    )
}
