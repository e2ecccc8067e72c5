/*
 * Binds a caller's list of support data items to checkbox rows, writing each checkbox change
 * straight into the item's checked field, so the caller sees the user's choices by reading the
 * same list afterwards.
 */
package com.zenlanix.weatherstation.support

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.zenlanix.weatherstation.R

/**
 * Lists the data of a support request, one row each: a checkbox with the label, then the value. Unchecking a row
 * leaves its value out of the request.
 */
class RecyclerViewAdapter(context: Context, val data: List<SupportRequestDataItem>) :
    RecyclerView.Adapter<RecyclerViewAdapter.ViewHolder>() {

    /**
     * Made once from the constructor context and used for every row.
     */
    private val inflater = LayoutInflater.from(context)

    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val header: CheckBox = itemView.findViewById(R.id.support_request_data_item_header)
        val value: TextView = itemView.findViewById(R.id.support_request_data_item_value)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder =
        ViewHolder(inflater.inflate(R.layout.support_request_data_list_item, parent, false))

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val item = data[position]
        // Cleared first, so that setting the state of a reused row does not change the item it showed before.
        holder.header.setOnCheckedChangeListener(null)
        // nameId is a string resource id, which setText resolves.
        holder.header.setText(item.nameId)
        holder.header.isChecked = item.checked
        // The listener captures this position's item and is replaced when the holder is bound
        // again.
        holder.header.setOnCheckedChangeListener { _, isChecked -> item.checked = isChecked }
        holder.value.text = item.value
    }

    override fun getItemCount() = data.size
}
