/*
 * Gives the base configuration activity a redraw function that calls
 * DailyForecastWidget.updateAppWidget for a widget id, with no options bundle, so the stored
 * options are read.
 */
package com.zenlanix.weatherstation.widget

import android.appwidget.AppWidgetManager
import android.content.Context

class DailyForecastWidgetConfigActivity : AbstractWidgetConfigActivity() {


    override val updateAppWidget: (Context, AppWidgetManager, Int) -> Unit =
        { ctx: Context, appWidgetManager: AppWidgetManager, appWidgetId: Int ->
            DailyForecastWidget.updateAppWidget(ctx, appWidgetManager, appWidgetId)
        }
}
