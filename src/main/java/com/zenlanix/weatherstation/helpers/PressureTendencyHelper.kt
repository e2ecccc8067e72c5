/*
 * Sorts the change between two pressure readings into five tendency codes from -2 to 2, and turns
 * a code into the rotation of an arrow. The sign of a code gives the direction and its size tells
 * whether the change is fast. getCodeFromPressure produces the codes that getDegree consumes, so
 * both must agree on the constants.
 */
package com.zenlanix.weatherstation.helpers

import kotlin.math.abs

/**
 * Pressure tendency codes: how the pressure moves from now to the next forecast.
 */
object PressureTendencyHelper {
    const val FALLING_FAST = -2
    const val FALLING = -1
    const val STEADY = 0
    const val RISING = 1
    const val RISING_FAST = 2

    // hPa of change up to the next forecast
    private const val STEADY_LIMIT = 0.5
    private const val FAST_LIMIT = 2.0

    /**
     * The code for the change from [pressure] to [nextPressure] (both hPa): under 0.5 hPa steady,
     * from 2 hPa on fast. Null when either pressure is missing.
     */
    fun getCodeFromPressure(pressure: Double?, nextPressure: Double?): Int? {
        if (pressure == null || nextPressure == null) return null
        val difference = nextPressure - pressure
        // The order of the branches matters because the steady band is tested first. A difference
        // of 0.4 gives STEADY, 0.5 gives RISING, 2.0 gives RISING_FAST, -0.5 gives FALLING and
        // -2.0 gives FALLING_FAST.
        return when {
            abs(difference) < STEADY_LIMIT -> STEADY
            difference >= FAST_LIMIT -> RISING_FAST
            difference > 0 -> RISING
            difference <= -FAST_LIMIT -> FALLING_FAST
            else -> FALLING
        }
    }

    /**
     * The clockwise rotation in degrees of an arrow that points right (steady): rising turns it
     * up, falling down. An unknown code leaves it level.
     */
    fun getDegree(code: Int?): Float {
        return when (code) {
            RISING_FAST -> -90f
            RISING -> -45f
            FALLING -> 45f
            FALLING_FAST -> 90f
            else -> 0f
        }
    }
}
