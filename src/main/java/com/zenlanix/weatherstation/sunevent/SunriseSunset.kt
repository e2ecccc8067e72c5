/*
 * Decides day or night for a time and place by computing the sun's elevation and comparing it with
 * the sunrise threshold; the overload without a date uses the current time.
 */
package com.zenlanix.weatherstation.sunevent

import java.util.Date
import kotlin.math.asin
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.sin

/**
 * Day or night from the sun's position: it is day while the sun's centre stands higher than
 * 0.833° below the horizon, the elevation at which sunrise and sunset are reckoned (refraction
 * and the sun's radius). The position follows the low-precision solar coordinates of the
 * Astronomical Almanac, good to about 0.01°.
 */
object SunriseSunset {
    private const val SUNRISE_ELEVATION = -0.833

    fun isDay(lat: Double, lon: Double): Boolean = isDay(Date(), lat, lon)

    /**
     * Strictly above: an elevation of exactly -0.833° counts as night, -0.5° as day.
     */
    fun isDay(date: Date, lat: Double, lon: Double): Boolean =
        getSolarElevation(date, lat, lon) > SUNRISE_ELEVATION

    /**
     * The sun's elevation above the horizon in degrees at the given time and place (latitude north
     * and longitude east positive).
     */
    private fun getSolarElevation(date: Date, lat: Double, lon: Double): Double {
        // days since J2000.0 (2000-01-01 12:00 UTC)
        val n = date.time / 86400000.0 + 2440587.5 - 2451545.0
        // Angles are not reduced to 0..360; sin, cos and atan2 are periodic, so very large values
        // give the same result.
        val meanLongitude = 280.460 + 0.9856474 * n
        val meanAnomaly = Math.toRadians(357.528 + 0.9856003 * n)
        val eclipticLongitude = Math.toRadians(
            meanLongitude + 1.915 * sin(meanAnomaly) + 0.020 * sin(2 * meanAnomaly)
        )
        val obliquity = Math.toRadians(23.439 - 0.0000004 * n)
        // atan2 keeps the right ascension in the sun's quadrant, which a plain atan of the ratio
        // would lose.
        val rightAscension = atan2(cos(obliquity) * sin(eclipticLongitude), cos(eclipticLongitude))
        val declination = asin(sin(obliquity) * sin(eclipticLongitude))
        // Greenwich mean sidereal time in degrees
        val siderealTime = 280.46061837 + 360.98564736629 * n
        // Local sidereal time, Greenwich time plus east longitude, minus right ascension; e.g. lon
        // 13.4 adds 13.4° to the angle.
        val hourAngle = Math.toRadians(siderealTime + lon) - rightAscension
        val latitude = Math.toRadians(lat)
        val sinElevation = sin(latitude) * sin(declination) +
                cos(latitude) * cos(declination) * cos(hourAngle)
        return Math.toDegrees(asin(sinElevation))
    }
}
