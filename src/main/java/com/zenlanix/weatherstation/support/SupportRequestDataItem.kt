package com.zenlanix.weatherstation.support

/**
 * One row of the data a support request can carry: the label [nameId] shown to the user, the [code] it is sent
 * under, its [value], and whether the user lets it be sent ([checked]).
 */
data class SupportRequestDataItem(
    var checked: Boolean,
    val nameId: Int,
    val code: String,
    val value: String
)
