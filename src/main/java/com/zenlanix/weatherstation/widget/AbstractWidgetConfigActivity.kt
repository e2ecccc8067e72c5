/*
 * Configuration screen for one widget instance, where the user picks a city, a transparency level
 * and where the refresh time appears. onCreate reads the widget id from the launching intent. It
 * loads the saved values from default shared preferences, under keys ending in that id, and falls
 * back to the app-wide city. A city can come from the autocomplete fragment result, the "use
 * current location" button or the stored preferences, and each route goes through setCity. On OK
 * the choices are written back, the widget is redrawn through the subclass's updateAppWidget, and
 * the activity returns RESULT_OK with the widget id.
 */
package com.zenlanix.weatherstation.widget

import android.appwidget.AppWidgetManager
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.RadioButton
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.preference.PreferenceManager
import com.zenlanix.weatherstation.R
import com.zenlanix.weatherstation.helpers.CityHelper
import com.zenlanix.weatherstation.json.City

abstract class AbstractWidgetConfigActivity : AppCompatActivity() {

    /**
     * Supplied by the subclass, this redraws the widget with the given id. Both the refresh button
     * and OK call it.
     */
    protected abstract val updateAppWidget: (Context, AppWidgetManager, Int) -> Unit

    var appWidgetId = AppWidgetManager.INVALID_APPWIDGET_ID
    private lateinit var buttonOk: Button
    private lateinit var currentLocationView: TextView
    private var appCity: City? = null
    private var city: City? = null
    /**
     * These defaults match the fallbacks used when reading the preferences in onCreate.
     */
    private var transparency: Int = 1
    private var showRefreshTime = 0
    /**
     * The single result intent carries the widget id on both the OK and the cancel path. It is
     * filled once in onCreate.
     */
    private val resultValue = Intent()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_widget_config)

        findViewById<Button>(R.id.refresh_button).setOnClickListener(::onClickRefresh)

        buttonOk = findViewById(R.id.button_ok)
        currentLocationView = findViewById(R.id.current_location)
        val useCurrentLocationButton: Button = findViewById(R.id.use_current_location_button)
        buttonOk.setOnClickListener(::returnOk)

        // Find the widget id from the intent.
        intent.extras?.let { appWidgetId = it.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID) }

        resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId)

        // If this activity was started with an intent without an app widget ID, finish with an error.
        if (appWidgetId == AppWidgetManager.INVALID_APPWIDGET_ID) {
            returnCancel()
        }

        val sharedPreferences: SharedPreferences = PreferenceManager.getDefaultSharedPreferences(this)

        // City results from the autocomplete fragment arrive under this key and are parsed by
        // CityHelper.
        supportFragmentManager.setFragmentResultListener(
            "autocomplete_fragment_request_key",
            this
        ) { _, bundle ->
            val city = CityHelper.getCity(bundle)
            setCity(city)
        }

        appCity = CityHelper.getCity(sharedPreferences)

        // With no app-wide city there is nothing to copy, so the button is disabled and dimmed and
        // gets no listener.
        if (appCity == null) {
            useCurrentLocationButton.isEnabled = false
            useCurrentLocationButton.alpha = 0.5f
        } else {
            useCurrentLocationButton.isEnabled = true
            useCurrentLocationButton.alpha = 1.0f
            useCurrentLocationButton.setOnClickListener {
                setCity(appCity)
            }
        }

        // Try to get the city stored for this widget. If not present use the app city
        city = CityHelper.getCity(sharedPreferences, appWidgetId.toString())
        if (city == null) {
            city = appCity
        }

        // If neither a widget city nor an app city exists, setCity only shows the "not set" text
        // and does not enable OK.
        setCity(city)

        // Transparency
        transparency = sharedPreferences.getInt(
            "widget_transparency"
                    + appWidgetId, 1
        )
        setTransparencyRadioButton(this, findViewById(R.id.transparency_radio_transparent))
        setTransparencyRadioButton(this, findViewById(R.id.transparency_radio_semi_transparent))
        setTransparencyRadioButton(this, findViewById(R.id.transparency_radio_not_transparent))


        // Refresh time
        showRefreshTime = sharedPreferences.getInt(
            "widget_show_refresh_time"
                    + appWidgetId, 0
        )
        setRefreshTimeRadioButton(this, findViewById(R.id.refresh_time_radio_nowhere))
        setRefreshTimeRadioButton(this, findViewById(R.id.refresh_time_radio_lower_right))
        setRefreshTimeRadioButton(this, findViewById(R.id.refresh_time_radio_upper_right))
    }

    private fun setTransparencyRadioButton(
        activity: AbstractWidgetConfigActivity,
        button: RadioButton
    ) {
        // A button is checked when its tag equals the stored value as a string. The tags must
        // therefore be the numeric strings that onClickTransparency parses.
        button.isChecked = button.tag == activity.transparency.toString()
        button.setOnClickListener(::onClickTransparency)
    }

    private fun setRefreshTimeRadioButton(
        activity: AbstractWidgetConfigActivity,
        button: RadioButton
    ) {
        button.isChecked = button.tag == activity.showRefreshTime.toString()
        button.setOnClickListener(::onClickShowRefreshTime)
    }

    private fun onClickRefresh(view: View?) {
        val appWidgetManager = AppWidgetManager.getInstance(this)
        // This redraws the widget at once, without saving the choices made on this screen.
        updateAppWidget(this, appWidgetManager, appWidgetId)
    }

    private fun onClickShowRefreshTime(view: View) {
        if (view is RadioButton && view.isChecked) {
            // The tag is parsed as an Int. Only a checked RadioButton changes the value.
            showRefreshTime = view.tag.toString().toInt()
        }
    }

    private fun onClickTransparency(view: View) {
        if (view is RadioButton && view.isChecked) {
            transparency = view.tag.toString().toInt()
        }
    }

    // returnOk after storing the widget settings in the preferences.
    private fun returnOk(view: View) {
        // First set preferences
        val sharedPreferences: SharedPreferences =
            PreferenceManager.getDefaultSharedPreferences(this)
        // apply() updates the in-memory preferences at once. The redraw below runs after these
        // writes within the same process.
        sharedPreferences.edit()
            .putInt("widget_show_refresh_time" + appWidgetId, showRefreshTime)
            .putInt("widget_transparency" + appWidgetId, transparency).apply()

        // Store the city for this widget
        CityHelper.storeCity(sharedPreferences, city!!, appWidgetId.toString())

        // Refresh widget with new data
        onClickRefresh(view)
        // RESULT_OK with the widget id completes the widget placement for the launcher.
        setResult(RESULT_OK, resultValue)
        finish()
    }

    // returnCancel without setting values in  preferences.
    private fun returnCancel() {
        setResult(RESULT_CANCELED, resultValue)
        finish()
    }

    private fun setCity(city: City?) {
        // A null city leaves the current city and the OK button state unchanged and only shows the
        // "not set" text.
        if (city != null) {
            this.city = city
            buttonOk.isEnabled = true
            buttonOk.alpha = 1.0f
            currentLocationView.text = city.name
        } else {
            currentLocationView.text = getString(R.string.widget_config_not_set)
        }
    }
}
