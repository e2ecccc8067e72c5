/*
 * Picks arrow drawables for widgets by wind angle and turns drawables into rotated bitmaps.
 * getArrow and getRoundArrow map an angle to one of eight drawables, and getReverseArrow adds half
 * a turn first. setImageViewResource rotates any drawable by an exact number of degrees.
 */
package com.zenlanix.weatherstation.widget

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Matrix
import android.widget.RemoteViews
import androidx.appcompat.content.res.AppCompatResources
import androidx.core.graphics.drawable.toBitmap
import com.zenlanix.weatherstation.R

// Images for the widgets. RemoteViews cannot rotate an image view, so directions come either from
// one drawable per compass point or from a bitmap rotated here.

/**
 * The arrow drawable for a wind direction in degrees, snapped by the caller to a multiple of 45.
 * The drawable named after a compass point shows the wind coming from there; 0 and 360 are north.
 */
fun getArrow(angle: Int): Int {
    // floorMod brings any angle into 0..359; for example, -45 gives 315 (arrow_nw) and 405 gives
    // 45. Zero and angles off the eight points get the plain arrow.
    return when (Math.floorMod(angle, 360)) {
        45 -> R.drawable.arrow_ne
        90 -> R.drawable.arrow_e
        135 -> R.drawable.arrow_se
        180 -> R.drawable.arrow_s
        225 -> R.drawable.arrow_sw
        270 -> R.drawable.arrow_w
        315 -> R.drawable.arrow_nw
        else -> R.drawable.arrow
    }
}

/**
 * Like [getArrow], drawn as a round pointer.
 */
fun getRoundArrow(angle: Int): Int {
    return when (Math.floorMod(angle, 360)) {
        45 -> R.drawable.ic_round_arrow_ne
        90 -> R.drawable.ic_round_arrow_e
        135 -> R.drawable.ic_round_arrow_se
        180 -> R.drawable.ic_round_arrow_s
        225 -> R.drawable.ic_round_arrow_sw
        270 -> R.drawable.ic_round_arrow_w
        315 -> R.drawable.ic_round_arrow_nw
        else -> R.drawable.ic_round_arrow
    }
}

/**
 * The arrow pointing the other way: towards where the wind comes from.
 */
fun getReverseArrow(angle: Int): Int {
    // For example, 90 becomes 270, which gives arrow_w.
    return getArrow(angle + 180)
}

/**
 * Shows the drawable turned clockwise by degree, as a bitmap, in the image view viewId.
 */
fun setImageViewResource(
    views: RemoteViews,
    context: Context,
    viewId: Int,
    drawableId: Int,
    degree: Float
) {
    // If the drawable cannot be loaded, the view is left unchanged.
    val bitmap = AppCompatResources.getDrawable(context, drawableId)?.toBitmap() ?: return
    val matrix = Matrix()
    matrix.postRotate(degree)
    // createBitmap with the rotation matrix makes a new bitmap sized to hold the turned image, and
    // the filter flag smooths it.
    views.setImageViewBitmap(
        viewId,
        Bitmap.createBitmap(bitmap, 0, 0, bitmap.width, bitmap.height, matrix, true)
    )
}
