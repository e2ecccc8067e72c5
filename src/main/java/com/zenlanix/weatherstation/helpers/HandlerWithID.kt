/*
 * Lets a caller post a delayed runnable under an int id and later ask whether one with that id is
 * still queued.
 */
package com.zenlanix.weatherstation.helpers

import android.os.Handler
import android.os.Looper
import android.os.Message

/**
 * A Handler whose delayed runnables can carry an id: the id is the message's `what`, so the queue
 * itself remembers which ids are pending. A runnable that has run, or was removed with
 * removeCallbacks, no longer counts as active.
 */
class HandlerWithID(looper: Looper) : Handler(looper) {

    fun postDelayedWithID(id: Int, runnable: Runnable, delayMillis: Long): Boolean {
        // A message obtained with a runnable is run as that callback instead of going through
        // handleMessage; what only tags it.
        val message = Message.obtain(this, runnable)
        message.what = id
        return sendMessageDelayed(message, delayMillis)
    }

    /**
     * Ids share the what values of any other messages sent to this Handler.
     */
    fun hasActiveRunnable(id: Int): Boolean = hasMessages(id)
}
