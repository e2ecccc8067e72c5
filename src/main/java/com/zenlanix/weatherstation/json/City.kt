/*
 * Models a place the weather is shown for and moves it between components as a parcel holding its
 * JSON text, written and read with parcelJson. writeToParcel and CREATOR must agree on one string
 * per city decoded by the same serializer. restoredFromBundle is Transient, so a city read back
 * from a parcel always starts with it false.
 */
package com.zenlanix.weatherstation.json

import android.location.Location
import android.os.Parcel
import android.os.Parcelable
import kotlinx.serialization.Serializable
import kotlinx.serialization.Transient

/**
 * A place the weather is shown for. [id] is the weather provider's id of the city, when known.
 * A city found by the search is manually set; one built from a GPS position is not. It is
 * Parcelable (the parcel carries its JSON text) and stored in preferences as JSON by CityHelper.
 */
@Serializable
data class City(
    var id: String? = null,
    val name: String? = null,
    val country: String? = null,
    val lat: Double,
    val lon: Double,
    val isManuallySet: Boolean = true
) : Parcelable {

    /**
     * Set by CityHelper when the city is read back from a Bundle; it is not stored.
     */
    @Transient
    var restoredFromBundle: Boolean = false

    /**
     * A new Location is built on each read, with an empty provider name; only latitude and
     * longitude are set.
     */
    val location: Location
        get() = Location("").apply {
            latitude = lat
            longitude = lon
        }

    override fun describeContents() = 0

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(parcelJson.encodeToString(serializer(), this))
    }

    companion object {
        @JvmField
        val CREATOR = object : Parcelable.Creator<City> {
            override fun createFromParcel(source: Parcel): City =
                parcelJson.decodeFromString(serializer(), source.readString()!!)

            override fun newArray(size: Int): Array<City?> = arrayOfNulls(size)
        }
    }
}
