/*
 * Serializable payload holding a contact email, a description text and string key/value metadata.
 */
package com.zenlanix.weatherstation.support

import kotlinx.serialization.Serializable

@Serializable
data class SupportRequest(
    val emailAddress: String,
    val description: String,
    val metaData: Map<String, String>
)
