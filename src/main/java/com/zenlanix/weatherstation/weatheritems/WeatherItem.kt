/*
 * Lists every item the panel knows, with the string and drawable resource ids that its panel views
 * and editor rows use. ItemsFactory decides for each entry how to get its value, in a when that
 * must name every entry. The default list in PersistenceHelper follows the order of the entries. A
 * stored list that lacks a newer entry gets it appended, hidden. A stored name with no matching
 * entry makes the whole stored list unreadable, and the defaults are used instead.
 */
package com.zenlanix.weatherstation.weatheritems

import com.zenlanix.weatherstation.R

/**
 * The values the weather items panel can show, each with its label (layout editor) and icon. The
 * names are stored by PersistenceHelper, so an entry must not be renamed; the order here is the
 * default order.
 */
enum class WeatherItem(val labelId: Int, val iconId: Int) {
    /**
     * WIND, AIR_PRESSURE and PRECIP_MINUTELY have their own layouts and extra parts in
     * ItemsFactory. All the other entries show as an icon and a text.
     */
    WIND(R.string.weather_item_wind, R.drawable.windsack),
    AIR_PRESSURE(R.string.weather_item_air_pressure, R.drawable.air_pressure),
    HUMIDITY_OUT(R.string.weather_item_humidity_out, R.drawable.ic_humidity_out),
    PRECIP_PROBABILITY(R.string.weather_item_precip_probability, R.drawable.ic_umbrella),
    PRECIP_MINUTELY(R.string.weather_item_precip_minutely, R.drawable.ic_umbrella_question),
    TEMPERATURE(R.string.weather_item_temperature, R.drawable.ic_temperature_out),
    APPARENT_TEMPERATURE(R.string.weather_item_apparent_temperature, R.drawable.ic_temperature),
    TEMPERATURE_IN(R.string.weather_item_temperature_in, R.drawable.ic_temperature_in),
    MAX_TEMPERATURE(R.string.weather_item_max_temperature, R.drawable.ic_temperature_max),
    MIN_TEMPERATURE(R.string.weather_item_min_temperature, R.drawable.ic_temperature_min),
    HUMIDITY_IN(R.string.weather_item_humidity_in, R.drawable.ic_humidity_in),
    DEW_POINT(R.string.weather_item_dew_point, R.drawable.ic_dewpoint),
    PRECIP_1H(R.string.weather_item_precip_1h, R.drawable.raindrop1),
    PRECIP_24H(R.string.weather_item_precip_24h, R.drawable.raindrop3),
    CLOUDINESS(R.string.weather_item_cloudiness, R.drawable.cloud_bright),
    UV(R.string.weather_item_uv, R.drawable.ic_uv),
    VISIBILITY(R.string.weather_item_visibility, R.drawable.ic_visibility),
    SOLAR_RADIATION(R.string.weather_item_solar_radiation, R.drawable.ic_solar_radiation),
    /**
     * The two ozone entries share an icon but differ in label and value.
     */
    OZONE_DENSITY(R.string.weather_item_ozone_density, R.drawable.ic_ozone),
    OZONE_CONCENTRATION(R.string.weather_item_ozone_concentration, R.drawable.ic_ozone),
    CO2(R.string.weather_item_co2, R.drawable.ic_co2),
    CO(R.string.weather_item_co_concentration, R.drawable.ic_co),
    NO2(R.string.weather_item_no2_concentration, R.drawable.ic_no2),
    SO2(R.string.weather_item_so2_concentration, R.drawable.ic_so2),
    PM2_5(R.string.weather_item_pm2_5_concentration, R.drawable.ic_pm2_5),
    PM10(R.string.weather_item_pm10_concentration, R.drawable.ic_pm10),
    US_EPA_INDEX(R.string.weather_item_us_epa_index, R.drawable.ic_epa),
    GB_DEFRA_INDEX(R.string.weather_item_gb_defra_index, R.drawable.ic_defra),
    /**
     * Sunrise and sunset are shown as times of day, not as measured values.
     */
    SUNRISE(R.string.weather_item_sunrise, R.drawable.sunrise),
    SUNSET(R.string.weather_item_sunset, R.drawable.sunset)
}
