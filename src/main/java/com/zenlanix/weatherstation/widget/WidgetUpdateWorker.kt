package com.zenlanix.weatherstation.widget

import android.content.Context
import android.content.Intent
import android.util.Log
import androidx.work.Worker
import androidx.work.WorkerParameters

/**
 * The periodic work that WidgetHelper.scheduleUpdate enqueues for one widget type. It asks the
 * provider of that type to update all its instances; the provider fetches the weather itself.
 */
class WidgetUpdateWorker(context: Context, workerParams: WorkerParameters) :
    Worker(context, workerParams) {

    override fun doWork(): Result {
        val index = inputData.getInt(
            WidgetHelper.WIDGET_WORKER_PARAM_KEY_TYPE,
            WidgetHelper.WIDGET_TYPE_UNKNOWN
        )
        // An index no provider has leaves nothing to update.
        val type = WidgetHelper.getTypeFromIndex(index) ?: return Result.failure()
        Log.d(TAG, "Updating widgets of type ${type.simpleName}")
        // Addressed to the provider class, so only widgets of this type are updated.
        val intent = Intent(applicationContext, type)
        intent.action = WidgetHelper.ACTION_UPDATE_ALL
        applicationContext.sendBroadcast(intent)
        return Result.success()
    }

    companion object {
        private const val TAG = "WidgetUpdateWorker"
    }
}
