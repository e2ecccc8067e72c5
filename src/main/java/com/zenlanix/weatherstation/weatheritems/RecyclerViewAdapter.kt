/*
 * Binds the editor's item list to rows and applies drags reported by ItemMoveCallback to that same
 * list. Each check box writes straight into the element of its row. A touch on the drag handle
 * asks startDragListener to begin a drag, because ItemMoveCallback turns off long-press drags.
 * Moves swap elements in the list, so the list must allow setting elements, and the editor's later
 * store sees the new order.
 */
package com.zenlanix.weatherstation.weatheritems

import android.annotation.SuppressLint
import android.content.Context
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.zenlanix.weatherstation.R
import java.util.Collections

/**
 * The rows of the layout editor. Moves and check box changes are made in the given list itself,
 * which the editor stores on OK.
 */
class RecyclerViewAdapter(
    private val context: Context,
    private var data: List<ItemInfoElement>,
    private val startDragListener: StartDragListener
) : RecyclerView.Adapter<RecyclerViewAdapter.ViewHolder>(), ItemMoveCallback.ItemTouchHelperContract {

    class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val dragIndicator: ImageView = view.findViewById(R.id.drag_indicator)
        val icon: ImageView = view.findViewById(R.id.item_icon)
        val label: TextView = view.findViewById(R.id.item_label)
        val enabled: CheckBox = view.findViewById(R.id.item_enabled)
        val newLine: CheckBox = view.findViewById(R.id.new_line_before)
    }

    /**
     * Only replaces the list reference. The rows shown change on the next notify or bind.
     */
    fun setData(data: List<ItemInfoElement>) {
        this.data = data
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(context).inflate(R.layout.weather_items_editor_row, parent, false)
        return ViewHolder(view)
    }

    @SuppressLint("ClickableViewAccessibility")
    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val element = data[position]
        holder.dragIndicator.setImageResource(R.drawable.ic_baseline_drag_handle_24)
        holder.icon.setImageResource(element.item.iconId)
        holder.label.setText(element.item.labelId)
        // The listeners are cleared first: setting isChecked on a recycled row must not change
        // the element it showed before.
        holder.enabled.setOnCheckedChangeListener(null)
        holder.enabled.isChecked = element.enabled
        // The listener holds the element, not the position, so it still changes the right element
        // after the row has been moved.
        holder.enabled.setOnCheckedChangeListener { _, isChecked -> element.enabled = isChecked }
        holder.newLine.setOnCheckedChangeListener(null)
        holder.newLine.isChecked = element.newLine
        holder.newLine.setOnCheckedChangeListener { _, isChecked -> element.newLine = isChecked }
        // Returns false so the touch is not consumed. The drag starts on ACTION_DOWN, without
        // waiting for a long press.
        holder.dragIndicator.setOnTouchListener { _, event ->
            if (event.actionMasked == MotionEvent.ACTION_DOWN) {
                startDragListener.requestDrag(holder)
            }
            false
        }
    }

    override fun getItemCount(): Int = data.size

    override fun onRowMoved(fromPosition: Int, toPosition: Int) {
        // One step at a time, so that every element between the two positions moves by one.
        if (fromPosition < toPosition) {
            // For example, moving from 1 to 3 swaps (1,2) and then (2,3). The dragged element ends
            // at 3, and the elements that were at 2 and 3 move up to 1 and 2.
            for (i in fromPosition until toPosition) Collections.swap(data, i, i + 1)
        } else {
            // For example, moving from 3 to 1 swaps (3,2) and then (2,1).
            for (i in fromPosition downTo toPosition + 1) Collections.swap(data, i, i - 1)
        }
        // Reports a single move, so RecyclerView animates that move instead of rebinding every
        // row.
        notifyItemMoved(fromPosition, toPosition)
    }

    override fun onRowSelected(viewHolder: RecyclerView.ViewHolder) {
        // Dims the row while it is dragged, and onRowClear restores it.
        viewHolder.itemView.alpha = 0.6f
    }

    override fun onRowClear(viewHolder: RecyclerView.ViewHolder) {
        viewHolder.itemView.alpha = 1f
    }
}
