/*
 * Chooses one of eight drawables from a nullable moon-phase fraction and shows it in the given
 * ImageView, or hides the view when there is no value.
 */
package com.zenlanix.weatherstation.moon

import android.content.Context
import android.view.View
import android.widget.ImageView

import androidx.core.content.ContextCompat

import com.zenlanix.weatherstation.R

class MoonPhaseHelper(
    val moonImage: ImageView,
    val context: Context
) {
    fun updateMoonImage(moonPhase: Double?) {
        if (moonPhase == null) {
            moonImage.visibility = View.GONE
        } else {
            // The ranges share endpoints and the first match wins, so 0.185 gives moon_phase2.
            // Anything below 0.06, above 0.935 or outside 0..1 falls through to moon_phase1.
            val drawableId: Int = when (moonPhase) {
                in 0.06..0.185 -> R.drawable.moon_phase2
                in 0.185..0.310 -> R.drawable.moon_phase3
                in 0.310..0.435 -> R.drawable.moon_phase4
                in 0.435..0.560 -> R.drawable.moon_phase5
                in 0.560..0.685 -> R.drawable.moon_phase6
                in 0.685..0.810 -> R.drawable.moon_phase7
                in 0.810..0.935 -> R.drawable.moon_phase8
                else -> R.drawable.moon_phase1
            }

            moonImage.setImageDrawable(ContextCompat.getDrawable(context, drawableId))
            moonImage.visibility = View.VISIBLE
        }
    }
}
