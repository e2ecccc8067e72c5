/*
 * Implements the TemperatureAdapter hooks for a home screen widget by turning each call into a
 * RemoteViews action on one of two view ids given at construction. The base class decides what to
 * show; this class only records text, visibility, size and colour for the primary and secondary
 * slots.
 */
package com.zenlanix.weatherstation.temperature

import android.content.Context
import android.util.TypedValue
import android.view.View
import android.widget.RemoteViews
import com.zenlanix.weatherstation.helpers.UnitHelper

/**
 * TemperatureAdapter for a widget: the two temperatures are text views in RemoteViews, so every
 * change is recorded as an action on views and reaches the widget with the next update.
 */
class WidgetTemperatureAdapter(
    context: Context,
    private val views: RemoteViews,
    private val primaryTempViewId: Int,
    private val secondaryTempViewId: Int,
    unitHelper: UnitHelper,
    viewMode: ViewMode,
    showDecimals: () -> Boolean
) : TemperatureAdapter(context, showDecimals) {

    /**
     * Starts true for widgets; the plain backing field has no side effect on the views.
     */
    override var showDegreeSymbol: Boolean = true

    init {
        // unitHelper first: setting the view mode already writes both text views.
        this.unitHelper = unitHelper
        this.viewMode = viewMode
    }

    override fun setPrimaryTempViewValue(temp: Float) {
        // Formatting is left to the base's getTempString.
        views.setTextViewText(primaryTempViewId, getTempString(temp))
    }

    override fun setSecondaryTempViewValue(temp: Float) {
        views.setTextViewText(secondaryTempViewId, getTempString(temp))
    }

    override fun showSecondaryTemperature() {
        views.setViewVisibility(secondaryTempViewId, View.VISIBLE)
    }

    override fun hideSecondaryTemperature() {
        // GONE also frees the slot's space in the widget layout.
        views.setViewVisibility(secondaryTempViewId, View.GONE)
    }

    override fun setPrimaryTempViewTextSize(size: Float) {
        // Sizes arrive in pixels, as for ViewTemperatureAdapter.
        views.setTextViewTextSize(primaryTempViewId, TypedValue.COMPLEX_UNIT_PX, size)
    }

    override fun setSecondaryTempViewTextSize(size: Float) {
        views.setTextViewTextSize(secondaryTempViewId, TypedValue.COMPLEX_UNIT_PX, size)
    }

    override fun setPrimaryTempViewTextColor(color: Int) {
        views.setTextColor(primaryTempViewId, color)
    }

    override fun setSecondaryTempViewTextColor(color: Int) {
        views.setTextColor(secondaryTempViewId, color)
    }
}
