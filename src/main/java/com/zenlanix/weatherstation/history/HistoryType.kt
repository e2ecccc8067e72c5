/*
 * Defines the measurement types that history graphs can show, each with a fixed integer code, and
 * maps each type to a short and a long localized label. The integer code is the stored form: the
 * preference keeps it as a decimal string and turns it back into a type through fromInt. minValue
 * and maxValue bound the range of codes that the selection dialog walks through. Labels are read
 * from string resources through the given Context, so they follow the device locale.
 */
package com.zenlanix.weatherstation.history

import android.content.Context

import com.zenlanix.weatherstation.R

/**
 * Codes run without gaps from 1 to 25. They are persisted, so changing an existing code changes
 * which type a stored setting names. The dialog also expects one radio button tagged with each
 * code in this range.
 */
enum class HistoryType(val value: Int) {
    WIND_SPEED(1),
    HUMIDITY_OUT(2),
    HUMIDITY_IN(3),
    PRESSURE(4),
    UV(5),
    PRECIP_1H(6),
    PRECIP_24H(7),
    DEW_POINT(8),
    CO2(9),
    CLOUDINESS(10),
    TEMPERATURE(11),
    APPARENT_TEMPERATURE(12),
    TEMPERATURE_IN(13),
    OZONE(14),
    VISIBILITY(15),
    OZONE_CONCENTRATION(16),
    SOLAR_RADIATION(17),
    CO(18),
    NO2(19),
    SO2(20),
    PM2_5(21),
    PM10(22),
    US_EPA_INDEX(23),
    GB_DEFRA_INDEX(24),
    PRECIP_PROBABILITY(25);

    companion object {
        /**
         * Computed once over all constants, giving 1 and 25 here. A new constant with a higher
         * code widens the range the dialog iterates over.
         */
        val minValue = values().minOf { it.value }
        val maxValue = values().maxOf { it.value }
        /**
         * Linear search. A code with no matching constant, such as 0 or 26, makes first throw
         * NoSuchElementException instead of returning null.
         */
        fun fromInt(value: Int) = values().first { it.value == value }
        fun getShortLabel(context: Context, valueType: HistoryType): String {
            // The when is an expression with no else branch, so adding a constant fails to compile
            // until it gets a branch here and in getLongLabel.
            return context.resources.getString(
                when (valueType) {                        WIND_SPEED -> R.string.history_label_wind_speed

                    HUMIDITY_OUT -> R.string.history_label_humidity_out
                    HUMIDITY_IN -> R.string.history_label_humidity_in
                    PRESSURE -> R.string.history_label_air_pressure

                    UV -> R.string.history_label_uv

                    // The three precipitation types share one short label, so the short label
                    // alone cannot tell them apart. Only the long label can.
                    PRECIP_1H,
                    PRECIP_PROBABILITY,
                    PRECIP_24H -> R.string.history_label_precip

                    DEW_POINT -> R.string.history_label_dew_point

                    CO2 -> R.string.history_label_co2

                    CLOUDINESS -> R.string.history_label_cloudiness
                    TEMPERATURE -> R.string.history_label_temperature
                    APPARENT_TEMPERATURE -> R.string.history_label_apparent_temperature
                    TEMPERATURE_IN -> R.string.history_label_temperature_in
                    OZONE -> R.string.history_label_ozone
                    // OZONE and OZONE_CONCENTRATION also share a short label, while their long
                    // labels differ.
                    OZONE_CONCENTRATION -> R.string.history_label_ozone
                    CO -> R.string.history_label_co
                    NO2 -> R.string.history_label_no2
                    SO2 -> R.string.history_label_so2
                    PM2_5 -> R.string.history_label_pm2_5
                    PM10 -> R.string.history_label_pm10
                    US_EPA_INDEX -> R.string.history_label_us_epa_index
                    GB_DEFRA_INDEX -> R.string.history_label_gb_defra_index
                    VISIBILITY -> R.string.history_label_visibility
                    SOLAR_RADIATION -> R.string.history_label_solar_radiation
                }
            )
        }

        /**
         * Gives each type its own string resource. HistoryTypePreference uses this text as its
         * summary.
         */
        fun getLongLabel(context: Context, valueType: HistoryType): String {
            return context.resources.getString(
                when (valueType) {

                    WIND_SPEED -> R.string.weather_item_wind_speed

                    HUMIDITY_OUT -> R.string.weather_item_humidity_out
                    HUMIDITY_IN -> R.string.weather_item_humidity_in
                    PRESSURE -> R.string.weather_item_air_pressure

                    UV -> R.string.weather_item_uv

                    PRECIP_1H -> R.string.weather_item_precip_1h
                    PRECIP_24H -> R.string.weather_item_precip_24h
                    PRECIP_PROBABILITY -> R.string.weather_item_precip_probability

                    DEW_POINT -> R.string.weather_item_dew_point
                    TEMPERATURE -> R.string.weather_item_temperature
                    APPARENT_TEMPERATURE -> R.string.weather_item_apparent_temperature
                    TEMPERATURE_IN -> R.string.weather_item_temperature_in

                    CO2 -> R.string.weather_item_co2

                    CLOUDINESS -> R.string.weather_item_cloudiness

                    SOLAR_RADIATION -> R.string.weather_item_solar_radiation
                    OZONE -> R.string.weather_item_ozone_density
                    OZONE_CONCENTRATION-> R.string.weather_item_ozone_concentration
                    CO-> R.string.weather_item_co_concentration
                    NO2 -> R.string.weather_item_no2_concentration
                    SO2 -> R.string.weather_item_so2_concentration
                    PM2_5 -> R.string.weather_item_pm2_5_concentration
                    PM10 -> R.string.weather_item_pm10_concentration
                    US_EPA_INDEX -> R.string.weather_item_us_epa_index
                    GB_DEFRA_INDEX -> R.string.weather_item_gb_defra_index


                    VISIBILITY -> R.string.weather_item_visibility
                }
            )
        }
    }
}
