/*
 * Wraps Location.distanceBetween for nullable coordinates and returns the metres between two
 * points as a Double.
 */
package com.zenlanix.weatherstation.location

import android.location.Location

object DistanceHelper {
    /**
     * Metres between two positions on the WGS84 ellipsoid, or null when a coordinate is missing.
     */
    fun getDistance(lat1: Double?, lon1: Double?, lat2: Double?, lon2: Double?): Double? {
        if (lat1 == null || lon1 == null || lat2 == null || lon2 == null) return null
        // distanceBetween writes the distance into the first slot, in float precision.
        val result = FloatArray(1)
        Location.distanceBetween(lat1, lon1, lat2, lon2, result)
        return result[0].toDouble()
    }
}
