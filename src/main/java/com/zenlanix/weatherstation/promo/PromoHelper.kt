/*
 * Decides after each successful update whether to offer Pro, keeping its schedule in the default
 * shared preferences under two keys. The first eligible call only stores a time three days ahead.
 * A later call past that time moves the time a week on, then shows a dialog whose list a small
 * RecyclerView adapter draws from a fixed list of feature strings. Holding Pro skips everything
 * without touching the stored time.
 */
package com.zenlanix.weatherstation.promo

import android.app.AlertDialog
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.preference.PreferenceManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.zenlanix.weatherstation.MainActivity
import com.zenlanix.weatherstation.R
import com.zenlanix.weatherstation.upgrade.EntitlementsHelper

/**
 * Now and then asks users without Pro whether they would like to upgrade, listing the Pro
 * features. "Absolutely" opens the upgrade screen, "Maybe later" asks again a week later, "No
 * thanks" never asks again.
 */
object PromoHelper {
    const val PROMO_NEXT_TIME_KEY = "promo_next_time"
    const val PROMO_NEVER_KEY = "promo_never"

    /**
     * Milliseconds in one day; the L makes the whole product a Long.
     */
    private const val DAY_MILLIS = 24 * 60 * 60 * 1000L
    // The first question comes three days after the first successful update, later ones a week
    // after the previous one.
    const val FIRST_DELAY = 3 * DAY_MILLIS
    const val LATER_DELAY = 7 * DAY_MILLIS

    /**
     * The feature strings in the order the dialog lists them; the adapter reads this same list by
     * position.
     */
    private val features = listOf(
        R.string.promo_reliable_data,
        R.string.promo_apparent_temp,
        R.string.promo_adaptive_intervals,
        R.string.promo_filled_history,
        R.string.promo_more_values,
        R.string.promo_pws,
        R.string.promo_moon_phase,
        R.string.promo_dimmable_display,
        R.string.promo_more_to_come
    )

    /**
     * Called after each successful update. It asks when no Pro entitlement is active, the user
     * has not declined for good and the time for the next question has come.
     */
    fun askForProIfAppropriate(activity: MainActivity) {
        if (EntitlementsHelper.hasProEntitlement) return
        val preferences = PreferenceManager.getDefaultSharedPreferences(activity)
        if (preferences.getBoolean(PROMO_NEVER_KEY, false)) return

        val now = System.currentTimeMillis()
        val nextTime = preferences.getLong(PROMO_NEXT_TIME_KEY, 0L)
        // 0 means no time is stored yet: e.g. a first call on day 0 stores day 3 and shows
        // nothing.
        if (nextTime == 0L) {
            preferences.edit().putLong(PROMO_NEXT_TIME_KEY, now + FIRST_DELAY).apply()
            return
        }
        // Before the stored time nothing happens and the time is kept as it is.
        if (now < nextTime) return
        // Set before showing, so a dialog left open or dismissed counts as "maybe later".
        preferences.edit().putLong(PROMO_NEXT_TIME_KEY, now + LATER_DELAY).apply()

        // No parent is given, because the dialog takes the view as its content.
        val view = LayoutInflater.from(activity).inflate(R.layout.promo_layout, null)
        val recyclerView = view.findViewById<RecyclerView>(R.id.promo_recycler_view)
        recyclerView.layoutManager = LinearLayoutManager(activity)
        recyclerView.adapter = FeatureAdapter()

        AlertDialog.Builder(activity)
            .setView(view)
            .setPositiveButton(R.string.promo_absolutely) { _, _ -> activity.onClickUpgrade(null) }
            .setNeutralButton(R.string.promo_may_be_later, null)
            .setNegativeButton(R.string.promo_no_way) { _, _ ->
                preferences.edit().putBoolean(PROMO_NEVER_KEY, true).apply()
            }
            .show()
    }

    private class FeatureViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val name: TextView = view.findViewById(R.id.promo_feature_name)
    }

    private class FeatureAdapter : RecyclerView.Adapter<FeatureViewHolder>() {
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): FeatureViewHolder =
            FeatureViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.promo_item, parent, false))

        override fun onBindViewHolder(holder: FeatureViewHolder, position: Int) {
            // The position indexes the shared feature list, so getItemCount must stay equal to its
            // size.
            holder.name.setText(features[position])
        }

        override fun getItemCount(): Int = features.size
    }
}
