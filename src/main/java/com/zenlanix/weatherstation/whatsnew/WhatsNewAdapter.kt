/*
 * Shows a map of version names to entry texts as a list, with one row per version and its entries
 * inflated beneath it.
 */
package com.zenlanix.weatherstation.whatsnew

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.zenlanix.weatherstation.R

/**
 * One row per version (in the map's order) with its entries as a bulleted list below.
 */
class WhatsNewAdapter(data: Map<String, Array<String>>) :
    RecyclerView.Adapter<WhatsNewAdapter.ViewHolder>() {

    /**
     * A snapshot of the map's entries, so each position maps to one version in the map's iteration
     * order.
     */
    private val versions = data.entries.toList()

    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val version: TextView = itemView.findViewById(R.id.whats_new_version)
        val entries: LinearLayout = itemView.findViewById(R.id.version_entries)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.whats_new_item, parent, false)
        return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val (version, entries) = versions[position]
        // Versions are named like their arrays, "1_18_6", and shown as "1.18.6".
        holder.version.text = version.replace('_', '.')
        // A recycled row drops the entries of its earlier version.
        holder.entries.removeAllViews()
        val inflater = LayoutInflater.from(holder.itemView.context)
        for (entry in entries) {
            // Inflated against the entries layout without attaching, so it gets that layout's
            // params, and then added once.
            val entryView = inflater.inflate(R.layout.whats_new_entry, holder.entries, false)
            entryView.findViewById<TextView>(R.id.whats_new_entry_text).text = entry
            holder.entries.addView(entryView)
        }
    }

    override fun getItemCount() = versions.size
}
