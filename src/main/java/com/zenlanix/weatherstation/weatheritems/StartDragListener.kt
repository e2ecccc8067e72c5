/*
 * RecyclerViewAdapter calls requestDrag on the first touch of a row's drag handle.
 */
package com.zenlanix.weatherstation.weatheritems

import androidx.recyclerview.widget.RecyclerView

/**
 * Starts dragging a row: the rows call it when their drag handle is touched.
 */
interface StartDragListener {
    fun requestDrag(viewHolder: RecyclerView.ViewHolder)
}
