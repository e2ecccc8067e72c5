/*
 * Defines the shape of one forecast entry for kotlinx.serialization and the serializer its time
 * uses. Every field has a default, so a JSON object that leaves any of them out still decodes.
 * time goes through DateSerializer, which writes and reads it as a plain long of epoch
 * milliseconds rather than as a structured object.
 */
package com.zenlanix.weatherstation.json

import java.util.Date
import kotlinx.serialization.KSerializer
import kotlinx.serialization.Serializable
import kotlinx.serialization.descriptors.PrimitiveKind
import kotlinx.serialization.descriptors.PrimitiveSerialDescriptor
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder

/**
 * One hourly, daily or historical entry as the backend sends it. Every field may be missing or
 * null. Units: temperatures °C, pressure hPa, wind m/s, precipitation mm (intensity per hour,
 * total per day), humidity, cloud cover and probabilities in percent (0..100), visibility in
 * metres, ozone density in DU, concentrations in µg/m³, CO₂ in ppm, solar radiation in W/m².
 */
@Serializable
data class Forecast(
    @Serializable(with = DateSerializer::class)
    val time: Date? = null,
    val description: String? = null,
    val temperature: Double? = null,
    val temperatureMin: Double? = null,
    val temperatureMax: Double? = null,
    val apparentTemp: Double? = null,
    val apparentTempMin: Double? = null,
    val apparentTempMax: Double? = null,
    val temperatureIn: Double? = null,
    val pressure: Double? = null,
    val humidity: Int? = null,
    val humidityIn: Int? = null,
    val windSpeed: Double? = null,
    val windDeg: Double? = null,
    val windGust: Double? = null,
    val dewPoint: Double? = null,
    val precipIntensity: Double? = null,
    val precipIntensityTotal: Double? = null,
    val precipProbability: Double? = null,
    // "rain", "snow" or "sleet"
    val precipType: String? = null,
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
    // hours of sunshine of a daily entry
    val sunHours: Double? = null
)

/**
 * A point in time travels as milliseconds since the epoch (UTC).
 */
object DateSerializer : KSerializer<Date> {
    /**
     * A LONG primitive descriptor makes the JSON form hold a bare number for the date.
     */
    override val descriptor: SerialDescriptor =
        PrimitiveSerialDescriptor("com.zenlanix.weatherstation.json.Date", PrimitiveKind.LONG)

    /**
     * Example: a Date one second after the epoch is written as 1000.
     */
    override fun serialize(encoder: Encoder, value: Date) = encoder.encodeLong(value.time)

    /**
     * A JSON null never reaches this method: the field is nullable, so the null is handled before
     * this serializer and the time stays a null Date.
     */
    override fun deserialize(decoder: Decoder): Date = Date(decoder.decodeLong())
}
