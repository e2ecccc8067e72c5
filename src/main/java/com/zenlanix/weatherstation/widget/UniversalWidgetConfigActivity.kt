/*
 * Configuration activity for the universal widget; it gives the base activity an update callback
 * that rebuilds the widget through UniversalWidget.updateAppWidget without options.
 */
package com.zenlanix.weatherstation.widget

import android.appwidget.AppWidgetManager
import android.content.Context

/**
 * The configuration screen for the [UniversalWidget] AppWidget.
 */
class UniversalWidgetConfigActivity : AbstractWidgetConfigActivity() {
    override val updateAppWidget: (Context, AppWidgetManager, Int) -> Unit = { context, appWidgetManager, appWidgetId ->
        UniversalWidget.updateAppWidget(context, appWidgetManager, appWidgetId)
    }

}
