/*
 * Shows a base map with an animated radar overlay on top. load fetches the map image through Coil
 * without waiting for it. It then posts to the meta endpoint for timestamps and radar paths, and
 * downloads the five newest radar images at the same time. Each image is stamped with its time and
 * a red centre dot, then played as a looping AnimationDrawable. load must run inside a coroutine,
 * and stopAnimation halts whatever frames it started.
 */
package com.zenlanix.weatherstation.map

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Rect
import android.graphics.drawable.AnimationDrawable
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import android.util.AttributeSet
import android.util.Log
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import coil.Coil
import coil.load
import coil.request.CachePolicy
import coil.request.ImageRequest
import coil.request.ImageResult
import coil.request.SuccessResult
import com.zenlanix.weatherstation.R
import com.zenlanix.weatherstation.helpers.DateTimeHelper
import com.zenlanix.weatherstation.helpers.RequestHelper
import io.ktor.client.call.body
import io.ktor.client.plugins.ResponseException
import io.ktor.client.request.HttpRequestBuilder
import io.ktor.client.request.url
import io.ktor.client.statement.HttpResponse
import io.ktor.client.statement.HttpStatement
import io.ktor.http.ContentType
import io.ktor.http.HttpMethod
import io.ktor.http.HttpStatusCode
import io.ktor.http.contentType
import java.text.ParseException
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope

/**
 * fullImage is read only in load, where it switches both images to FIT_CENTER.
 */
class RadarView @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null, private val fullImage: Boolean = false
) : LinearLayout(context, attrs) {

    private val dateTimeHelper: DateTimeHelper = DateTimeHelper(context)
    /**
     * Format arguments go in this order: lat and lon with two decimals, zoom, lang, small; with
     * Locale.US, a lat of 52.128 becomes "52.13" with a dot separator.
     */
    private val mapUrl =
        "https://api.example/api/GetMap?" +
                "code=MAP_FUNCTION_KEY&lat=%.2f&lon=%.2f&zoom=%d&lang=%s&small=%d"
    /**
     * Same layout as mapUrl, except the fifth argument is a radar path taken from the meta
     * response.
     */
    private val radarUrl =
        "https://api.example/api/GetRadar?" +
                "code=RADAR_FUNCTION_KEY&lat=%.2f&lon=%.2f&zoom=%d&path=%s&small=%d"
    private val radarMetaUrl = "https://api.example/api/GetRadarMeta?" +
            "code=RADAR_META_FUNCTION_KEY"
    private val mapImage: ImageView
    private val radarImage: ImageView
    @SuppressWarnings("unused")
    private val radarTime: TextView

    init {
        // Inflating with this as the root attaches the children, so the findViewById lookups below
        // can find them.
        View.inflate(context, R.layout.radar_map_view, this)
        mapImage = findViewById(R.id.map)
        radarImage = findViewById(R.id.radar)
        radarTime = findViewById(R.id.radar_time)
    }

    suspend fun load(lat: Double, lon: Double, zoom: Int, lang: String, alpha: Int, small: Int) = coroutineScope {
        // Returns whatever Coil yields, which can be an ErrorResult; exceptions become null, and
        // the caller skips both cases. Hardware bitmaps are disabled so addTimeCode can draw the
        // result onto a software Canvas.
        suspend fun loadImage(
            radarView: RadarView,
            lat: Double,
            lon: Double,
            zoom: Int,
            small: Int,
            path: String
        ): ImageResult? {
            try {
                val context = radarView.context
                val requestBuilder = ImageRequest.Builder(context)
                val url = String.format(Locale.US, radarView.radarUrl, lat, lon, zoom, path, small)
                val request = requestBuilder.data(url)
                    .memoryCachePolicy(CachePolicy.ENABLED)
                    .error(R.drawable.no_data)
                    .allowHardware(false)
                    .build()
                return Coil.imageLoader(radarView.context).execute(request)
            } catch (e: Exception) {
                Log.e(TAG, "Error in loadImage", e)
                return null
            }
        }

        if (fullImage) {
            mapImage.scaleType = ImageView.ScaleType.FIT_CENTER
            radarImage.scaleType = ImageView.ScaleType.FIT_CENTER
        }
        val mapLink = String.format(Locale.US, mapUrl, lat, lon, zoom, lang, small)
        // This call only enqueues the map request, so the radar work below runs without waiting
        // for the map.
        mapImage.load(mapLink) {
            memoryCachePolicy(CachePolicy.ENABLED)
            diskCachePolicy(CachePolicy.ENABLED)
        }

        val metas: Map<Date, String>
        // If the meta request fails, the overlay shows no_data while the map keeps loading.
        try {
            metas = loadRadarMeta()
        } catch (e: Exception) {
            Log.e(TAG, "Error in loadRadarMeta", e)
            radarImage.setImageResource(R.drawable.no_data)
            return@coroutineScope
        }

        // Sorting ascending by date and keeping the last five selects the newest frames; for
        // example, eight entries leave the five latest, and three entries are all kept.
        val metaToLoad = metas.entries
            .sortedWith(compareBy{ it.key })
            .takeLast(5)
        // LinkedHashMap keeps insertion order, so frames are awaited and added oldest first.
        val loads: MutableMap<Date, Deferred<ImageResult?>> =
            LinkedHashMap(metaToLoad.size)
        for ((key, value) in metaToLoad) {
            // Each async starts at once inside coroutineScope, so all downloads overlap, and load
            // returns only after every one finishes.
            loads[key] = async {
                loadImage(this@RadarView, lat, lon, zoom, small, value)
            }
        }
        val animation = AnimationDrawable()
        animation.isOneShot = false
        // A frame is added only on success with a formatted time, so the animation can end up with
        // fewer than five frames, or none. Each frame shows for 1000 ms.
        for ((key, load) in loads) {
            val res = load.await()
            if (res is SuccessResult) {
                dateTimeHelper.getTimeStringHoursAndMinutesNoAmPm(key)?.let {
                    animation.addFrame(
                        addTimeCode(res.drawable, it, small == 1),
                        1000
                    )
                }
            }
        }
        radarImage.setImageDrawable(animation)
        // The alpha is applied to the radar overlay only, so the map stays opaque underneath.
        radarImage.imageAlpha = alpha
        animation.start()
    }

    fun stopAnimation() {
        radarImage.clearAnimation()
        // The radar frames run as an AnimationDrawable, not as a view animation
        (radarImage.drawable as? AnimationDrawable)?.stop()
    }

    /**
     * Redraws the drawable at its intrinsic size onto a mutable ARGB_8888 bitmap.
     * Bitmap.createBitmap throws when either size is zero or negative, so the drawable must report
     * a positive intrinsic size.
     */
    private fun addTimeCode(original: Drawable, timeCode: String, small: Boolean): BitmapDrawable {
        val b = Bitmap
            .createBitmap(
                original.intrinsicWidth,
                original.intrinsicHeight,
                Bitmap.Config.ARGB_8888
            )
        // make a Bitmap of the correct scale
        val newBitmap = b.copy(Bitmap.Config.ARGB_8888, true)
        val canvas = Canvas(newBitmap)
        // Draw the original on the new Bitmap
        original.setBounds(0, 0, canvas.width, canvas.height)
        original.draw(canvas)
        // Text sits on the vertical centre; fm.top is negative and fm.bottom positive, so the
        // black box spans from above the baseline to below it. For example, text measuring 40 px
        // gives a box 50 px wide, with 5 px padding on each side.
        val textBaseline = b.height / 2f
        val paint = Paint()
        paint.style = Paint.Style.FILL
        paint.color = Color.WHITE
        paint.textSize = (if (small) 10 else 20).toFloat()
        val bg = Paint()
        bg.style = Paint.Style.FILL
        bg.color = Color.BLACK
        val fm = paint.fontMetrics
        canvas.drawRect(
            Rect(
                0,
                (fm.top + textBaseline).toInt(),
                (5 + paint.measureText(timeCode) + 5).toInt(),
                (fm.bottom + textBaseline).toInt()
            ), bg
        )
        canvas.drawText(timeCode, 5f, textBaseline, paint)
        val x = b.width / 2f
        val y = b.height / 2f
        // The red dot marks the bitmap centre, which is also the text baseline height.
        val radius = 6f
        val paintCircle = Paint()
        paintCircle.style = Paint.Style.FILL
        paintCircle.color = Color.RED
        canvas.drawCircle(x, y, radius, paintCircle)

        // Place the new Bitmap in a BitmapDrawble
        return BitmapDrawable(context.resources, newBitmap)
    }

    /**
     * @return Map of frame date to radar path
     * @throws ParseException
     */
    @Throws(ParseException::class)
    private suspend fun loadRadarMeta(): Map<Date, String> {
        // Posts to the meta endpoint; a status other than 200 throws ResponseException, with the
        // body text included in the message.
        val requestBuilder = HttpRequestBuilder().apply {
            url(radarMetaUrl)
            contentType(ContentType.Application.Json)
            method = HttpMethod.Post
        }

        val response: HttpResponse = HttpStatement(requestBuilder, jsonHttpClient).execute()

        if (response.status != HttpStatusCode.OK) {
            throw ResponseException(response,
                "Invalid response: Status: ${response.status}, Content: ${response.body<String>()}")
        }

        // The JSON body is read as a map from time string to radar path.
        val responseMap: Map<String, String> = response.body()

        val result = mutableMapOf<Date, String>()
        responseMap.forEach { entry ->
            val date = DateTimeHelper.universalDateTimeFormat.parse(entry.key) ?: Date()
            result[date] = entry.value
        }
        return result
    }


    companion object {
        val TAG = "RadarView"
        /**
         * One JSON client is shared by every RadarView instance.
         */
        private val jsonHttpClient = RequestHelper.createJsonClient()
    }
}
