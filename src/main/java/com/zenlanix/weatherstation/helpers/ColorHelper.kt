/*
 * Looks up a theme attribute once through resolve, then returns either the resolved colour value
 * or the colour resource id from the same TypedValue.
 */
package com.zenlanix.weatherstation.helpers

import android.content.Context
import android.util.TypedValue

/**
 * Resolves colour attributes of the context's theme.
 */
object ColorHelper {
    /**
     * The colour value of the attribute.
     */
    fun getColorFromAttr(attrId: Int, context: Context): Int {
        return resolve(attrId, context).data
    }

    /**
     * The id of the colour resource the attribute refers to (0 when the theme gives a literal
     * colour).
     */
    fun getColorIdFromAttr(attrId: Int, context: Context): Int {
        return resolve(attrId, context).resourceId
    }

    private fun resolve(attrId: Int, context: Context): TypedValue {
        val typedValue = TypedValue()
        // Passing true follows references through to the final value, which fills data with the
        // colour and resourceId with the resource it came from.
        context.theme.resolveAttribute(attrId, typedValue, true)
        return typedValue
    }
}
