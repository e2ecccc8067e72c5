/*
 * Callback contract for the city search: either one place is picked or the search is cancelled.
 */
package com.zenlanix.weatherstation.location

/**
 * Told when the user picks a place in the city search, or leaves it without one.
 */
interface PlaceSelectionListener {
    fun onPlaceSelected(suggestion: Suggestion)

    fun onCancel()
}
