/*
 * Defines a search suggestion's serialized shape. locationId and both address fields are required,
 * so entries lacking them fail to decode, while missing coordinates default to null.
 */
package com.zenlanix.weatherstation.location

import kotlinx.serialization.Serializable

/**
 * One entry of the city search, as the suggestion service sends it and as [LocationHistoryHelper] keeps it.
 * Latitude and longitude may be missing: the place is then looked up by [locationId] first.
 */
@Serializable
data class Suggestion(
    val locationId: String,
    val address: Address,
    val latitude: Float? = null,
    val longitude: Float? = null
) {
    @Serializable
    data class Address(
        val city: String,
        val country: String
    )
}
