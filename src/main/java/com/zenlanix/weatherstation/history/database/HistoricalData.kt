package com.zenlanix.weatherstation.history.database

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * One stored observation or forecast at a time and place. Every weather value is nullable: a
 * source that does not report a value leaves it empty. Values are in the backend's metric units.
 */
@Entity(tableName = "historical_values")
class HistoricalData(
    /** Epoch milliseconds. */
    var time: Long = 0,
    /** True for a forecast stored ahead of its time, false for an observation. */
    @ColumnInfo(defaultValue = "0")
    var isFuture: Boolean = false,
    /** The time as readable text, for looking into the database by hand. */
    var timeStr: String? = null,
    var lat: Double = 0.0,
    var lon: Double = 0.0,
    var temperature: Double? = null,
    var temperatureIn: Double? = null,
    var pressure: Double? = null,
    var humidity: Int? = null,
    var humidityIn: Int? = null,
    var windSpeed: Double? = null,
    var windDeg: Double? = null,
    var dewPoint: Double? = null,
    var apparentTemp: Double? = null,
    var precipIntensity: Double? = null,
    var precipIntensityTotal: Double? = null,
    var precipType: String? = null,
    var cloudCover: Double? = null,
    var uvIndexDouble: Double? = null,
    var ozone: Double? = null,
    var ozoneConcentration: Double? = null,
    var solarRadiation: Double? = null,
    var windGust: Double? = null,
    var visibility: Double? = null,
    var co2: Int? = null,
    var co: Double? = null,
    var no2: Double? = null,
    var so2: Double? = null,
    @ColumnInfo(name = "pm2_5")
    var pm25: Double? = null,
    var pm10: Double? = null,
    @ColumnInfo(name = "us_epa_index")
    var usEpaIndex: Int? = null,
    @ColumnInfo(name = "gb_defra_index")
    var gbDefraIndex: Int? = null,
    @ColumnInfo(name = "precip_probability")
    var precipProbability: Double? = null,
    @PrimaryKey(autoGenerate = true)
    var id: Long = 0
)
