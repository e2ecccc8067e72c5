/*
 * A station record decoded from JSON, with optional distance and coordinates.
 */
package com.zenlanix.weatherstation.weatherflow

import kotlinx.serialization.Serializable

@Serializable
data class WeatherFlowStation(
    val id : Int,
    val name : String,
    val distance : Double?,
    val lat: Double?,
    val lon: Double?
)
