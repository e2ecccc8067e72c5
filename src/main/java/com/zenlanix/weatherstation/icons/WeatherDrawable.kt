/*
 * Picks the drawable resources for a weather state and stacks them into one LayerDrawable. Both
 * public entry points pull the same fields from current weather or from a forecast and hand them
 * to getPieces. getPieces decides the layers in drawing order, and compose turns those resource
 * ids into layers. Nothing is kept between calls; the object holds only the fixed thresholds and
 * the snowflake list.
 */
package com.zenlanix.weatherstation.icons

import android.content.Context
import android.graphics.drawable.Drawable
import android.graphics.drawable.LayerDrawable

import androidx.core.content.ContextCompat

import com.zenlanix.weatherstation.R
import com.zenlanix.weatherstation.entity.WeatherObject
import com.zenlanix.weatherstation.json.Forecast
import com.zenlanix.weatherstation.json.WeatherInfo

/**
 * Builds a weather icon from pieces (sun or moon, clouds, rain, snow, lightning, fog) laid over
 * each other. The pieces share one canvas size and each draws in its own part of it, so stacking
 * them gives the picture.
 */
object WeatherDrawable {

    // mm/h: below a trace nothing falls; drizzle, light, moderate, heavy above
    private const val TRACE = 0.05
    private const val DRIZZLE = 0.3
    private const val LIGHT = 1.0
    private const val MODERATE = 4.0

    // Visibility in metres under which fog is drawn
    private const val FOG_VISIBILITY = 1000.0

    fun getDrawable(context: Context, isDay: Boolean, weatherInfo: WeatherInfo): Drawable {
        return compose(
            context, getPieces(
                isDay, weatherInfo.cloudCover, weatherInfo.precipIntensity, weatherInfo.precipType,
                weatherInfo.thunderstorm, weatherInfo.visibility, weatherInfo.description
            )
        )
    }

    /**
     * A daily forecast without an hourly intensity is drawn by its day total spread over 24 hours.
     */
    fun getDrawable(context: Context, weatherObject: WeatherObject): Drawable {
        val forecast: Forecast = weatherObject.forecast
        // Example: with no hourly intensity and a day total of 6 mm, the intensity is 0.25 mm/h,
        // which getPieces treats as drizzle (at or above TRACE, under DRIZZLE); the intensity
        // stays null only when both values are null.
        val intensity = forecast.precipIntensity ?: forecast.precipIntensityTotal?.let { it / 24 }
        return compose(
            context, getPieces(
                weatherObject.isDay, forecast.cloudCover, intensity, forecast.precipType,
                forecast.thunderstorm, forecast.visibility, forecast.description
            )
        )
    }

    private fun compose(context: Context, pieces: List<Int>): Drawable {
        // The !! throws if a resource id cannot be loaded; list order becomes layer order, so the
        // first piece is drawn at the bottom and later ones over it.
        val layers = pieces.map { ContextCompat.getDrawable(context, it)!! }.toTypedArray()
        return LayerDrawable(layers)
    }

    /**
     * The pieces from the bottom layer up. Cloud cover is in percent: under 10 clear, then a tiny,
     * small or large cloud in front of the sun or moon, from 85 overcast without them. Falling
     * precipitation darkens the cloud and, with no cloud cover given, makes the sky overcast.
     * "snow" and "sleet" are drawn as such; any other type as rain. Fog shows under 1000 m of
     * visibility or when the description names fog, mist or haze.
     */
    private fun getPieces(
        isDay: Boolean,
        cloudCover: Double?,
        precipIntensity: Double?,
        precipType: String?,
        thunderstorm: Boolean?,
        visibility: Double?,
        description: String?
    ): List<Int> {
        // A missing intensity counts as nothing falling.
        val intensity = precipIntensity ?: 0.0
        val falling = intensity >= TRACE
        val storm = thunderstorm == true
        // Cloud cover left null is taken as full when something falls or a storm is reported and
        // as clear otherwise, so rain or lightning is never drawn under an open sky.
        val clouds = cloudCover ?: if (falling || storm) 100.0 else 0.0

        val pieces = ArrayList<Int>()
        // Example: 70 % cover keeps the sun (or moon) and adds the large bright cloud in front of
        // it; 90 % leaves only the cloud.
        if (clouds < 85) pieces.add(if (isDay) R.drawable.sun else R.drawable.moon)
        // The first matching branch wins: a storm or at least MODERATE intensity gives the very
        // dark cloud whatever the cover, any other falling precipitation the dark one, and only
        // dry weather lets the cover choose the cloud size.
        when {
            storm || intensity >= MODERATE -> pieces.add(R.drawable.cloud_very_dark)
            falling -> pieces.add(R.drawable.cloud_dark)
            clouds >= 60 -> pieces.add(R.drawable.cloud_bright)
            clouds >= 30 -> pieces.add(R.drawable.cloud_bright_small)
            clouds >= 10 -> pieces.add(R.drawable.cloud_bright_tiny)
        }

        if (falling) {
            when (precipType?.lowercase()) {
                "snow" -> {
                    // Example: 0.5 mm/h of snow is at least DRIZZLE but under LIGHT, so the first
                    // four flakes of SNOWFLAKES are drawn.
                    val count = when {
                        intensity < DRIZZLE -> 2
                        intensity < LIGHT -> 4
                        else -> 7
                    }
                    pieces.addAll(SNOWFLAKES.take(count))
                }
                "sleet" -> pieces.addAll(
                    listOf(R.drawable.raindrop1, R.drawable.snowflake2, R.drawable.raindrop3, R.drawable.snowflake4)
                )
                else -> when {
                    // Any type other than snow or sleet, null included, lands here as rain;
                    // example: 2 mm/h is at least LIGHT and under MODERATE, so the moderate pair
                    // is drawn.
                    intensity < DRIZZLE -> pieces.addAll(listOf(R.drawable.raindrop1, R.drawable.raindrop2))
                    intensity < LIGHT -> pieces.addAll(listOf(R.drawable.rain_light, R.drawable.rain_light_right))
                    intensity < MODERATE -> pieces.addAll(listOf(R.drawable.rain_moderate, R.drawable.rain_moderate_right))
                    else -> pieces.add(R.drawable.rain_heavy)
                }
            }
        }

        // A storm always gets one bolt; a second one is added when the intensity reaches MODERATE.
        if (storm) {
            pieces.add(R.drawable.lightning1)
            if (intensity >= MODERATE) pieces.add(R.drawable.lightning2)
        }

        // Lowercasing makes the word test case-insensitive; a null description matches no word, so
        // fog then depends on visibility alone.
        val text = description?.lowercase() ?: ""
        if ((visibility != null && visibility < FOG_VISIBILITY) ||
            text.contains("fog") || text.contains("mist") || text.contains("haze")) {
            pieces.add(R.drawable.fog)
        }
        return pieces
    }

    /**
     * Taken from the front, so lighter snow always uses the first flakes of this list.
     */
    private val SNOWFLAKES = listOf(
        R.drawable.snowflake1, R.drawable.snowflake2, R.drawable.snowflake3, R.drawable.snowflake4,
        R.drawable.snowflake5, R.drawable.snowflake6, R.drawable.snowflake7
    )
}
