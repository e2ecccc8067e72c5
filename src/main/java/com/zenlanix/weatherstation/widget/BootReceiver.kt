/*
 * On the boot-completed broadcast, asks the widget manager for the placed instances of each of
 * four widget provider classes and passes each class that has at least one instance to
 * WidgetHelper.scheduleUpdate; any other broadcast action does nothing.
 */
package com.zenlanix.weatherstation.widget

import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.BroadcastReceiver
import android.content.ComponentName
import android.content.Context
import android.content.Intent

// Reschedules the updates of all placed widgets once the device has booted.

class BootReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        if (intent.action == Intent.ACTION_BOOT_COMPLETED) {
            with(AppWidgetManager.getInstance(context)) {
                arrayOf(
                    MinimalWidget::class.java,
                    MiddleWidget::class.java,
                    BigWidget::class.java,
                    DailyForecastWidget::class.java
                )
                    .forEach { widgetClass -> scheduleUpdate(this, context, widgetClass) }
            }
        }
    }

    private fun scheduleUpdate(
        appWidgetManager: AppWidgetManager,
        context: Context,
        widgetClass: Class<out AppWidgetProvider>
    ) {
        appWidgetManager.getAppWidgetIds(ComponentName(context, widgetClass))
            .apply {
                // Classes with no placed instance are skipped. Scheduling is done once per class,
                // not once per widget id, however many instances exist.
                if (isNotEmpty()) {
                    WidgetHelper.scheduleUpdate(context, widgetClass)
                }
            }
    }
}
