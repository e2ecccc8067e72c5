/*
 * Stand-in for RevenueCat's Period (com.revenuecat.purchases.models), which is not served here: a subscription's
 * billing period, such as one month (ISO 8601 "P1M").
 */
package com.revenuecat.purchases.models

class Period(val value: Int, val unit: Unit) {
    enum class Unit(val designator: Char) { WEEK('W'), MONTH('M'), YEAR('Y') }

    val iso8601: String
        get() = "P$value${unit.designator}"
}
