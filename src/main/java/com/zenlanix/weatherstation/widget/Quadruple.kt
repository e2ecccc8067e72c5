package com.zenlanix.weatherstation.widget

/**
 * A tuple of four values, like [Pair] and [Triple]. UniversalWidget keeps the four view ids of one
 * hourly slot in it.
 */
data class Quadruple<out A, out B, out C, out D>(
    val first: A,
    val second: B,
    val third: C,
    val fourth: D
)
