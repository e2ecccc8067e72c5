/*
 * Holds the full weather answer and the Json configuration that the model's parcels use.
 * WeatherInfo has a default for every field and, like City, writes itself into a parcel as one
 * JSON string that CREATOR decodes back with the same parcelJson. parcelJson skips keys the model
 * lacks and accepts NaN and infinite doubles, so such values survive the round trip instead of
 * failing it.
 */
package com.zenlanix.weatherstation.json

import android.os.Parcel
import android.os.Parcelable
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json

/**
 * The current weather with its forecasts, as the backend sends it (units as in [Forecast]; times
 * in milliseconds since the epoch). MainActivity keeps it across recreation in a Bundle, so it is
 * Parcelable: the parcel carries its JSON text.
 */
@Serializable
data class WeatherInfo(
    val time: Long? = null,
    val description: String? = null,
    val temp: Double? = null,
    val tempIn: Double? = null,
    val apparentTemp: Double? = null,
    val pressure: Double? = null,
    // A code of PressureTendencyHelper; derived from the forecasts when the backend sends none.
    var pressureTendencyCode: Int? = null,
    val humidity: Int? = null,
    val humidityIn: Int? = null,
    val windSpeed: Double? = null,
    val windDeg: Double? = null,
    val windGust: Double? = null,
    val dewPoint: Double? = null,
    val precipIntensity: Double? = null,
    // precipitation of the last 24 hours
    val precipIntensityTotal: Double? = null,
    val precipProbability: Double? = null,
    // "rain", "snow" or "sleet"
    val precipType: String? = null,
    // precipitation intensity (mm/h) for each of the coming minutes
    val precipMinutely: List<Double>? = null,
    val thunderstorm: Boolean? = null,
    val cloudCover: Double? = null,
    val uvIndex: Double? = null,
    val ozone: Double? = null,
    val ozoneConcentration: Double? = null,
    val solarRadiation: Double? = null,
    val visibility: Double? = null,
    val co2: Int? = null,
    val co: Double? = null,
    val no2: Double? = null,
    val so2: Double? = null,
    val pm2_5: Double? = null,
    val pm10: Double? = null,
    val usEpaIndex: Int? = null,
    val gbDefraIndex: Int? = null,
    val sunrise: Long? = null,
    val sunset: Long? = null,
    // 0 (new moon) .. 0.5 (full moon) .. 1
    val moonPhase: Double? = null,
    // The place the weather is for, as the provider names it
    val cityId: String? = null,
    val cityName: String? = null,
    val country: String? = null,
    // The newest app version code known to the backend
    val version: Int? = null,
    val errorMessage: String? = null,
    val netatmoStatusOk: Boolean = true,
    val hourlyForecasts: List<Forecast> = emptyList(),
    val dailyForecasts: List<Forecast> = emptyList(),
    val historicalForecasts: List<Forecast>? = null
) : Parcelable {

    override fun describeContents() = 0

    override fun writeToParcel(dest: Parcel, flags: Int) {
        // The whole object, forecast lists included, becomes one string, so the parcel grows with
        // the number of forecasts.
        dest.writeString(parcelJson.encodeToString(serializer(), this))
    }

    companion object {
        @JvmField
        val CREATOR = object : Parcelable.Creator<WeatherInfo> {
            // readString()!! throws if the parcel holds no string at this position; CREATOR must
            // read exactly what writeToParcel wrote.
            override fun createFromParcel(source: Parcel): WeatherInfo =
                parcelJson.decodeFromString(serializer(), source.readString()!!)

            override fun newArray(size: Int): Array<WeatherInfo?> = arrayOfNulls(size)
        }
    }
}

/**
 * The JSON form that parcels and preferences hold the model in.
 */
internal val parcelJson = Json {
    // JSON holding keys this model does not declare still decodes instead of failing.
    ignoreUnknownKeys = true
    // Without this, a NaN or infinite double in any field makes encoding throw.
    allowSpecialFloatingPointValues = true
}
