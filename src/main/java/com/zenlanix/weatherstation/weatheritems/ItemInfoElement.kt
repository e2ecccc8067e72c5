package com.zenlanix.weatherstation.weatheritems

import kotlinx.serialization.Serializable

/**
 * One row of the layout editor and one item of the weather items panel: [enabled] shows it,
 * [newLine] starts a new line of the panel with it. The editor changes both in place.
 */
@Serializable
data class ItemInfoElement(
    val item: WeatherItem,
    var enabled: Boolean,
    var newLine: Boolean
)
