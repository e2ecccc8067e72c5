/*
 * Maps Netatmo's module type names onto the four kinds the app reads. fromTypeName scans the
 * entries in declaration order for one listing the name. The match is exact and case-sensitive,
 * and a null or unlisted name gives null.
 */
package com.zenlanix.weatherstation.netatmo.api

/**
 * The kinds of module the app reads, each with the Netatmo type names that stand for it. The base
 * station itself (NAMain) measures indoors, as does the additional indoor module (NAModule4).
 */
enum class ModuleType(private vararg val typeNames: String) {
    Indoor("NAMain", "NAModule4"),
    Outdoor("NAModule1"),
    Rain("NAModule3"),
    Wind("NAModule2");

    companion object {
        /**
         * The kind of a Netatmo type name, or null for a module the app does not read.
         */
        fun fromTypeName(typeName: String?): ModuleType? =
            entries.find { it.typeNames.contains(typeName) }
    }
}
