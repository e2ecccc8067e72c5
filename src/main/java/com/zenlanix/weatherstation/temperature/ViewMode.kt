/*
 * Four modes for how a temperature view combines the real and the apparent temperature, carrying
 * no data or behaviour of their own.
 */
package com.zenlanix.weatherstation.temperature

/**
 * Which temperatures a temperature view shows: the real or the apparent one alone, or both with
 * the named one in the primary slot. TemperatureAdapter.getViewMode maps the stored
 * "temperature_mode_key" codes 0..3 to these in this order.
 */
enum class ViewMode {
    RealTemperatureOnly,
    RealTemperaturePrimary,
    ApparentTemperatureOnly,
    ApparentTemperaturePrimary
}
