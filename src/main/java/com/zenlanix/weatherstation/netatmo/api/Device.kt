/*
 * Describes a Netatmo station as decoded from the station data, mapping the API's snake_case keys
 * onto its fields. Its getters derive the module list, city, country and coordinates from the
 * nested Place, each null when the data leaves it out. isNearest is not decoded and starts false.
 */
package com.zenlanix.weatherstation.netatmo.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.Transient

/**
 * One station (the base module) with its place and its further modules.
 */
@Serializable
class Device(
    @SerialName("_id")
    override val id: String,
    @SerialName("station_name")
    override val name: String,
    @SerialName("module_name")
    val moduleName: String? = null,
    val type: String? = null,
    val place: Place? = null,
    @SerialName("modules")
    val otherModules: List<Module> = emptyList()
) : BaseType {

    /**
     * Set by NetatmoHttpClient.getStationInfo on the station closest to the asked position.
     */
    @Transient
    var isNearest: Boolean = false

    /**
     * The base module measures too (indoors), so it leads the list of the station's modules.
     */
    val modules: List<Module>
        get() = listOf(Module(id, moduleName ?: name, type)) + otherModules

    val city: String?
        get() = place?.city

    val country: String?
        get() = place?.country

    // Netatmo gives the location as [longitude, latitude].
    val latitude: Double?
        get() = place?.location?.getOrNull(1)

    /**
     * Example: location [13.4, 52.5] gives longitude 13.4 and latitude 52.5; a list shorter than
     * two entries gives a null latitude.
     */
    val longitude: Double?
        get() = place?.location?.getOrNull(0)

    @Serializable
    class Place(
        val city: String? = null,
        val country: String? = null,
        val location: List<Double>? = null
    )
}
