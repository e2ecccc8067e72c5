package com.zenlanix.weatherstation.wunderground

/**
 * Thrown for an answer without content (HTTP 204), which the station data service gives for a
 * station it does not know.
 */
class EmptyResponseException(message: String) : Exception(message)
