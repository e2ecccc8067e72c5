/*
 * One serializable station observation, holding station identity, location, software and
 * quality-control fields, any of which may be null.
 */
package com.zenlanix.weatherstation.wunderground

import kotlinx.serialization.Serializable

@Serializable
class Observation(
    val stationID: String?,
    val neighborhood: String?,
    val softwareType: String?,
    val country: String?,
    val lon: Double?,
    val lat: Double?,
    val realtimeFrequency: Int?,
    val qcStatus: Int?
)
