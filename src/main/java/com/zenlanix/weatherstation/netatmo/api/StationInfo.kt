package com.zenlanix.weatherstation.netatmo.api

import kotlinx.serialization.Serializable

/**
 * The stations the signed-in user may read, as the "body" of the station data answer.
 */
@Serializable
class StationInfo(
    val devices: List<Device> = emptyList()
)
