/*
 * The JSON wrapper that holds a list of stations.
 */
package com.zenlanix.weatherstation.weatherflow

import kotlinx.serialization.Serializable

@Serializable
data class WeatherFlowStationInfo(
    val stations : List<WeatherFlowStation>
)
