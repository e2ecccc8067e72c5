package com.zenlanix.weatherstation.widget

import android.appwidget.AppWidgetManager
import android.content.Context
import android.os.Bundle
import com.zenlanix.weatherstation.R

/**
 * Base of the three universal widget types. Each draws through UniversalWidget, and what shows
 * depends on the widget's size only (see UniversalWidget.updateWidgetAsync); the types differ in
 * their default size (their xml info) and in the periodic update each keeps for itself.
 */
abstract class UniversalWidgetProvider : AbstractWidget() {

    override fun updateSingle(
        context: Context,
        appWidgetManager: AppWidgetManager,
        appWidgetId: Int,
        appWidgetOptions: Bundle?
    ) {
        // These click intents go onto the same RemoteViews that the coroutine pushes, so they
        // reach the widget along with the full update.
        val views = UniversalWidget.updateAppWidget(context, appWidgetManager, appWidgetId, appWidgetOptions)
        arrayListOf(
            R.id.widget_refresh_icon_bottom, R.id.widget_refresh_icon_top,
            R.id.widget_last_updated_bottom, R.id.widget_last_updated_top
        )
            .forEach { id ->
                views.setOnClickPendingIntent(
                    id,
                    getPendingSelfIntent(context, WidgetHelper.ACTION_UPDATE_ONE, appWidgetId)
                )
            }
    }
}
