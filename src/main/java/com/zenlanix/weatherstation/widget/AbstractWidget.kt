/*
 * Base provider for the app's widgets that sends every redraw to the subclass's updateSingle. The
 * system's update broadcast loops over the given widget ids. An options change passes the new
 * options bundle along. Two custom WidgetHelper actions redraw either every instance of the
 * concrete class or one instance, and the single-instance path also calls
 * WidgetHelper.scheduleUpdate. onEnabled and onDisabled hand the concrete class to WidgetHelper's
 * schedule and cancel calls. The companion helpers fill RemoteViews with click intents and the
 * refresh-time label, and getPendingSelfIntent builds broadcasts that come back to this class's
 * onReceive.
 */
package com.zenlanix.weatherstation.widget

import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.View
import android.widget.RemoteViews
import com.zenlanix.weatherstation.MainActivity
import com.zenlanix.weatherstation.R
import com.zenlanix.weatherstation.helpers.DateTimeHelper
import java.util.Date

abstract class AbstractWidget : AppWidgetProvider() {

    // update single widget. AppWidgetOptions are the same as in onAppWidgetOptionsChanged
    protected abstract fun updateSingle(
        context: Context,
        appWidgetManager: AppWidgetManager,
        appWidgetId: Int,
        appWidgetOptions: Bundle? = null
    )

    companion object {
        private val TAG = AbstractWidget::class.java.simpleName

        // Request code 0 is used for every widget, so all widgets share one PendingIntent for
        // opening MainActivity.
        fun getMainActivityIntent(context: Context): PendingIntent {
            return PendingIntent.getActivity(
                context, 0,
                Intent(context, MainActivity::class.java), WidgetHelper.updateFlags
            )
        }

        fun setMainActivityOnClick(
            views: RemoteViews,
            viewId: Int,
            mainActivityIntent: PendingIntent
        ) {
            views.setOnClickPendingIntent(viewId, mainActivityIntent)
        }


        fun setConfigActivityOnClick(
            context: Context, views: RemoteViews, appWidgetId: Int,
            type: Class<out AbstractWidgetConfigActivity>
        ) {
            views.setImageViewResource(R.id.widget_menu_button, R.drawable.ic_baseline_more_vert_24)
            // The widget id travels as an extra, so the config activity knows which instance to
            // edit.
            val configIntent = Intent(context, type).apply {
                putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId)
            }
            // The widget id is the request code because PendingIntent matching ignores extras.
            // Intents that differ only in the id extra would otherwise resolve to the same
            // PendingIntent.
            val configPendingIntent = PendingIntent.getActivity(
                context, appWidgetId,
                configIntent, WidgetHelper.nullFlags
            )
            views.setOnClickPendingIntent(R.id.widget_menu_button, configPendingIntent)
        }

        fun setRefreshTime(
            context: Context, dateTimeHelper: DateTimeHelper, views: RemoteViews,
            showRefreshTime: Int, isError: Boolean, appWidgetId: Int
        ) {
            val timeString = dateTimeHelper.getTimeStringWithMinutesEvtlWithDate(Date())
            // Only 1 (top) and 2 (bottom) pick a label and icon pair. Any other value, such as 0,
            // leaves all four views hidden. For example, 2 shows the bottom label and icon, and
            // the top pair stays gone.
            val refreshTimeViewIds = when (showRefreshTime) {
                1 -> Pair(R.id.widget_last_updated_top, R.id.widget_refresh_icon_top)
                2 -> Pair(R.id.widget_last_updated_bottom, R.id.widget_refresh_icon_bottom)
                else -> null
            }
            // All four views are hidden first, so the pair that was not chosen ends up hidden
            // whatever the layout showed before.
            views.setViewVisibility(R.id.widget_last_updated_top, View.GONE)
            views.setViewVisibility(R.id.widget_refresh_icon_top, View.GONE)
            views.setViewVisibility(R.id.widget_last_updated_bottom, View.GONE)
            views.setViewVisibility(R.id.widget_refresh_icon_bottom, View.GONE)
            refreshTimeViewIds?.let {
                views.setViewVisibility(it.first, View.VISIBLE)
                // On error the label text is not set here, only its colour changes to the accent
                // colour. The current time is written only on success.
                if (isError) {
                    views.setTextColor(
                        it.first,
                        getColor(context, R.color.colorTextAccent)
                    )
                } else {
                    views.setTextColor(
                        it.first,
                        getColor(context, R.color.colorText)
                    )
                    views.setTextViewText(it.first, timeString)
                }
                views.setViewVisibility(it.second, View.VISIBLE)
                views.setImageViewResource(
                    it.second,
                    R.drawable.ic_refresh_24dp
                )
            }

        }

        // Resources.getColor without a theme is deprecated, hence the suppression.
        @Suppress("DEPRECATION")
        fun getColor(context: Context, colorId: Int): Int {
            return context.resources.getColor(colorId)
        }

    }

    override fun onEnabled(context: Context) {
        Log.d(TAG, "onEnabled called for $javaClass")
        // javaClass is the concrete subclass, so each widget type is scheduled and cancelled
        // separately.
        WidgetHelper.scheduleUpdate(context, javaClass)
    }

    override fun onDisabled(context: Context) {
        Log.d(TAG, "onDisabled called for $javaClass")
        WidgetHelper.cancelUpdate(context, javaClass)
    }

    override fun onUpdate(
        context: Context,
        appWidgetManager: AppWidgetManager,
        appWidgetIds: IntArray
    ) {
        Log.d(TAG, "onUpdate ALL with widget IDs ${appWidgetIds.joinToString()}")
        // updateSingle is called without options here, so appWidgetOptions takes its null default.
        for (widgetId in appWidgetIds) {
            updateSingle(context, appWidgetManager, widgetId)
        }
    }

    override fun onReceive(context: Context, intent: Intent) {
        Log.d(TAG, "onReceive with action ${intent.action}")
        when (intent.action) {
            // update ALL instances
            WidgetHelper.ACTION_UPDATE_ALL -> {
                updateAll(context)
            }
            // update a single instance
            WidgetHelper.ACTION_UPDATE_ONE -> {
                // A missing extra yields INVALID_APPWIDGET_ID, which is still passed on to
                // updateSingle.
                val appWidgetId = intent.getIntExtra(
                    AppWidgetManager.EXTRA_APPWIDGET_ID,
                    AppWidgetManager.INVALID_APPWIDGET_ID
                )
                val appWidgetManager = AppWidgetManager.getInstance(context)
                updateSingle(context, appWidgetManager, appWidgetId)
                WidgetHelper.scheduleUpdate(context, javaClass)
            }
            else -> super.onReceive(context, intent)
        }
    }

    override fun onAppWidgetOptionsChanged(
        context: Context,
        appWidgetManager: AppWidgetManager,
        appWidgetId: Int, newOptions: Bundle
    ) {
        updateSingle(context, appWidgetManager, appWidgetId, newOptions)
    }

    // Helper methods
    fun getPendingSelfIntent(context: Context, action: String, appWidgetId: Int): PendingIntent {
        // The intent targets this concrete class, so the broadcast returns to this provider's
        // onReceive with the given action.
        val intent = Intent(context, javaClass).apply {
            this.action = action
            // Add the widget ID to the intent.
            putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId)
        }
        // The widget id is the request code, so each instance gets its own PendingIntent even when
        // the action is the same.
        return PendingIntent.getBroadcast(context, appWidgetId, intent, WidgetHelper.updateFlags)
    }

    private fun updateAll(context: Context) {
        // Update all widgets of this type
        val appWidgetManager = AppWidgetManager.getInstance(context)
        // The ComponentName is built from the subclass name, so only ids registered for this
        // widget type are refreshed.
        val componentName = ComponentName(context.packageName, javaClass.name)
        val widgetIds = appWidgetManager.getAppWidgetIds(componentName)
        onUpdate(context, appWidgetManager, widgetIds)
    }
}
