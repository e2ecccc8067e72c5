/*
 * Spinner adapter that shows each module's name. The closed spinner uses the platform's simple
 * spinner item and the list uses the simple dropdown item. getView and getDropDownView both
 * delegate to getViewInternal and differ only in the layout they pass.
 */
package com.zenlanix.weatherstation.netatmo

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.TextView

import com.zenlanix.weatherstation.netatmo.api.Module

class ModuleSpinnerAdapter(
    context: Context,
    private val modules: Array<Module>
) :
    ArrayAdapter<Module>(
        context,
        android.R.layout.simple_spinner_item,
        modules
    ) {

    init {
        // Kept in step with the layout that getDropDownView passes to getViewInternal.
        setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
    }

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        return getViewInternal(convertView, parent, position, android.R.layout.simple_spinner_item)
    }

    override fun getDropDownView(position: Int, convertView: View?, parent: ViewGroup): View {
        return getViewInternal(
            convertView,
            parent,
            position,
            android.R.layout.simple_spinner_dropdown_item
        )
    }

    /**
     * The normal and dropdown views share this code. layoutId picks the layout, and both layouts
     * must contain android.R.id.text1 for the cast to hold.
     */
    private fun getViewInternal(
        convertView: View?,
        parent: ViewGroup,
        position: Int,
        layoutId: Int
    ): View {

        // A recycled view already carries its holder tag, so only new views are inflated and
        // searched.
        val view = convertView ?: run {
            val inflatedView =
                LayoutInflater.from(parent.context)
                    .inflate(layoutId, parent, false)

            inflatedView.tag = ViewHolder(inflatedView.findViewById(android.R.id.text1) as TextView)

            inflatedView
        }


        val holder = view.tag as ViewHolder

        // An empty modules array shows "---" instead of reading modules[position].
        if (modules.isEmpty())
            holder.text1.text = "---"
        else {
            val module = modules[position]
            holder.text1.text = module.name
        }

        return view
    }

    private class ViewHolder(
        val text1: TextView
    )

}
