/*
 * Serializable wrapper holding an array of station observations.
 */
package com.zenlanix.weatherstation.wunderground

import kotlinx.serialization.Serializable

@Serializable
class Observations(
    val observations: Array<Observation>
)
