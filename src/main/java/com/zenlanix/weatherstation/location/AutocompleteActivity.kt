/*
 * Shows the city search layout and waits for AutocompleteFragment to post its result under
 * REQUEST_KEY. A non-empty bundle is copied into the activity's result with RESULT_OK. In both
 * cases the activity then closes, so each search ends after one answer.
 */
package com.zenlanix.weatherstation.location

import android.content.Intent
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import com.zenlanix.weatherstation.R

/**
 * The city search screen. It hosts [AutocompleteFragment] and hands the city the fragment sets as
 * its result back to the caller; see [LocationHelper].
 */
class AutocompleteActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_location_autocomplete)

        supportFragmentManager.setFragmentResultListener(AutocompleteFragment.REQUEST_KEY, this) { _, bundle ->
            // The fragment sends an empty bundle on cancel. The result then stays RESULT_CANCELED.
            if (!bundle.isEmpty) {
                setResult(RESULT_OK, Intent().putExtras(bundle))
            }
            finish()
        }
    }
}
