package com.zenlanix.weatherstation.location

/**
 * A position in degrees.
 */
data class LatLng(val latitude: Double, val longitude: Double)
