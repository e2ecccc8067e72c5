/*
 * A station module as decoded from the station data; moduleType maps its raw type name to a
 * ModuleType, and gives null for a missing or unknown type.
 */
package com.zenlanix.weatherstation.netatmo.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * One module of a station as the station data lists it.
 */
@Serializable
class Module(
    @SerialName("_id")
    override val id: String,
    @SerialName("module_name")
    override val name: String,
    val type: String? = null
) : BaseType {

    val moduleType: ModuleType?
        get() = ModuleType.fromTypeName(type)
}
