package com.zenlanix.weatherstation.whatsnew

import android.app.AlertDialog
import android.content.Context
import android.os.CountDownTimer
import android.view.LayoutInflater
import android.view.View
import androidx.preference.PreferenceManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.zenlanix.weatherstation.BuildConfig
import com.zenlanix.weatherstation.R

object WhatsNewHelper {
    private const val SAVED_VERSION_KEY = "saved_version"
    /** Show what's new dialog if needed, then call [onFinish] when the dialog is dismissed
     * or immediately if no dialog is to be shown
     */
    fun showWhatsNew(context: Context, onFinish : () -> Unit) {
        // A missing key reads as 0, so a fresh install always passes the check below.
        val sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context)
        // Once the stored value reaches the current version code, later calls skip straight to
        // onFinish.
        if (sharedPreferences.getInt(SAVED_VERSION_KEY, 0) < BuildConfig.VERSION_CODE) {
            // The version is stored right after the dialog is shown, not on dismiss, so a dialog
            // closed by any means still counts as seen.
            showWhatsNewDialog(context, onFinish)
            //Update the shared preferences with the current version code
            sharedPreferences.edit().putInt(SAVED_VERSION_KEY, BuildConfig.VERSION_CODE).apply()
        } else {
            onFinish()
        }
    }

    /**
     * Public overload with a no-op callback, for showing the dialog on demand. It never touches
     * the saved version.
     */
    fun showWhatsNewDialog(context: Context) { showWhatsNewDialog(context){} }
    private fun showWhatsNewDialog(context: Context, onFinish : () -> Unit) {
        val view = buildView(context)
        val builder = AlertDialog.Builder(context)
        builder.setView(view)
            .setTitle(context.getString(R.string.whats_new_title))

        // cancel() also triggers the dismiss listener, so OK reaches onFinish like every other way
        // of closing.
        builder.setPositiveButton(android.R.string.ok) { dialog, _ ->
            dialog.cancel()
        }

        builder.setOnDismissListener {
            onFinish()
        }

        // Back and outside touches cancel the dialog, which again ends in the dismiss listener.
        builder.setCancelable(true)

        val alertDialog: AlertDialog = builder.create()
        // Dismiss the dialog automatically after ten seconds
        alertDialog.setOnShowListener {
            // Only the 10000 ms end matters. The 1000 ms ticks do nothing.
            object: CountDownTimer(10000,1000) {
                override fun onFinish() {
                    alertDialog.dismiss()
                }

                override fun onTick(millisUntilFinished: Long) {}
            }.start()
        }

        alertDialog.show()
    }

    /*
     * This method creates a view for the alert dialog.
     * Currently, the view is just a RecyclerView with a LinearLayoutManager but you can
     * use any type of LayoutManager you like.
     */
    private fun buildView(context: Context): View {
        // There is no parent view; the dialog attaches the view through setView.
        val view = LayoutInflater.from(context)
            .inflate(R.layout.whats_new_view, null)
        val recyclerView = view.findViewById<RecyclerView>(R.id.whats_new_recycler_view)
        recyclerView.layoutManager = LinearLayoutManager(context)
        recyclerView.adapter = WhatsNewAdapter(fetchData(context))
        return view
    }

    //Creates the data set for the adapter
    private fun fetchData(context: Context): Map<String, Array<String>> {
        // mutableMapOf keeps insertion order, so entries appear in the same order as version_list.
        val data = mutableMapOf<String, Array<String>>()
        val versionList = context.resources.getStringArray(R.array.version_list)
        for (version in versionList) {
            // Every entry in version_list needs a matching "whats_new_<version>" array. Otherwise
            // getIdentifier returns 0 and getStringArray throws.
            val identifier = context.resources.getIdentifier(
                "whats_new_$version",
                "array",
                context.packageName
            )
            data[version] =
                context.resources.getStringArray(identifier)
        }
        return data
    }
}
