/*
 * Settings screen for connecting to a remote weather-station service. The user enters an API key
 * and presses Test, which queries a station-data URL with the saved city's coordinates and fills a
 * dropdown with the returned stations. OK saves the enabled flag, the trimmed key and the selected
 * station id to default shared preferences. While the service is enabled, OK is only clickable
 * after a successful test, and any edit to the key makes it unclickable again. Requests run on the
 * Main dispatcher under this activity's job and are cancelled in onDestroy.
 */
package com.zenlanix.weatherstation.weatherflow

import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.widget.Button

import androidx.appcompat.app.AppCompatActivity
import androidx.preference.PreferenceManager

import com.zenlanix.weatherstation.R
import com.zenlanix.weatherstation.databinding.ActivityWflLoginBinding
import com.zenlanix.weatherstation.helpers.CityHelper
import com.zenlanix.weatherstation.helpers.Helper
import com.zenlanix.weatherstation.helpers.RequestHelper
import com.zenlanix.weatherstation.json.City

import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.plugins.ClientRequestException
import io.ktor.client.plugins.ServerResponseException
import io.ktor.client.request.get
import io.ktor.client.request.parameter
import io.ktor.http.HttpStatusCode
import io.ktor.http.Url

import kotlinx.coroutines.CompletableJob
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancelChildren
import kotlinx.coroutines.launch

import kotlin.coroutines.CoroutineContext

class LoginActivity : AppCompatActivity(), CoroutineScope {

    private lateinit var binding: ActivityWflLoginBinding
    /**
     * Loaded from preferences in onCreate; when null, the test sends 0.0 for both latitude and
     * longitude.
     */
    private var city: City? = null

    private val urlStationInfo: Url by lazy {
        Url(getString(R.string.weatherflow_station_data_url))
    }

    companion object {
        /**
         * Held in the companion, so every instance of this activity shares one HTTP client.
         */
        private val httpClient: HttpClient = RequestHelper.createJsonClient()
    }

    /**
     * A SupervisorJob means a failed child does not cancel the job, so later Test clicks can still
     * launch.
     */
    private val job: CompletableJob = SupervisorJob()

    override val coroutineContext: CoroutineContext
        get() = Dispatchers.Main + job

    override fun onDestroy() {
        super.onDestroy()
        // Only the children are cancelled, which stops an in-flight test before it touches the
        // views of a destroyed activity.
        coroutineContext.cancelChildren()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityWflLoginBinding.inflate(layoutInflater)
        setContentView(binding.root)

        val prefs = PreferenceManager.getDefaultSharedPreferences(this)
        binding.wflApikey.addTextChangedListener(textChangeListener)

        // Registered before the saved state is restored below, so restoring it can apply these
        // states; the listener fires only when the checked value actually changes.
        binding.wflEnabled.setOnCheckedChangeListener { _, isChecked ->
            binding.wflApikey.isEnabled = isChecked
            binding.stationNamesDropDown.isEnabled = isChecked
            setClickable(
                binding.wflTestBtn,
                isChecked && binding.wflApikey.text != null && binding.wflApikey.text.isNotBlank()
            )
            // Disabling the service lets the user save without a test; enabling it blocks OK until
            // a test succeeds.
            setClickable(binding.wflOkBtn, !isChecked)
        }

        binding.wflEnabled.isChecked = prefs.getBoolean("pref_wfl_enabled", false)
        // setText triggers the text watcher registered above, which recomputes both buttons now
        // that the checkbox is restored.
        binding.wflApikey.setText(prefs.getString("pref_wfl_apikey", null))
        city = CityHelper.getCity(prefs)
    }

    fun onClickOk(view: View) {

        val prefs = PreferenceManager.getDefaultSharedPreferences(this)
        val editor = prefs.edit()

        editor.putBoolean("pref_wfl_enabled", binding.wflEnabled.isChecked)
        editor.putString("pref_wfl_apikey", binding.wflApikey.text.toString().trim())
        editor.putString(
            "pref_wfl_station_id",
            (binding.stationNamesDropDown.selectedItem as? WeatherFlowStation)?.id?.let {
                it.toString()
            }
        )
        editor.apply()
        finish()
    }

    fun onClickCancel(view: View) {
        finish()
    }

    fun onClickTest(view: View) {
        // Runs on the Main dispatcher, so the views can be updated directly once the suspended
        // request returns.
        launch {
            try {
                val weatherFlowStationInfo = httpClient.get(urlStationInfo) {
                    parameter("lat", (city?.lat ?: 0.0).toString())
                    parameter("lon", (city?.lon ?: 0.0).toString())
                    parameter("wflToken", binding.wflApikey.text.toString().trim())
                }.body<WeatherFlowStationInfo>()
                val stationList = weatherFlowStationInfo.stations
                if (stationList.any()) {
                    // Selects the first station: indexOf on the first element gives 0.
                    val current = stationList[0]
                    val arrayAdapter = StationSpinnerAdapter(this@LoginActivity, stationList.toTypedArray())
                    binding.stationNamesDropDown.adapter = arrayAdapter
                    binding.stationNamesDropDown.setSelection(stationList.indexOf(current))
                    setStatus(getString(R.string.wfl_test_successful))
                    setClickable(binding.wflOkBtn, true)
                } else {
                    setStatus(getString(R.string.wfl_test_failed_no_data))
                    setClickable(binding.wflOkBtn, false)
                }
            } catch (ex: Exception) {
                // Ktor raises ServerResponseException for 5xx responses and ClientRequestException
                // for 4xx ones when the client checks status codes.
                if (ex is ServerResponseException) {
                    setStatus(
                        String.format(
                            getString(R.string.wfl_test_failed_other),
                            ex.response.status,
                            ex
                        )
                    )
                } else if (ex is ClientRequestException) {
                    // A 401 is shown as a wrong-key message, and other 4xx codes as a generic
                    // failure.
                    if (ex.response.status == HttpStatusCode.Unauthorized) {
                        setStatus(String.format(getString(R.string.wfl_test_failed_wrong_apikey), ex.response.status))
                    } else {
                        setStatus(String.format(getString(R.string.wfl_test_failed_other), ex.response.status))
                    }
                } else {
                    // Any other error, such as a connection or parsing failure, is reported with
                    // its message.
                    setStatus(
                        String.format(
                            getString(R.string.wfl_test_failed_no_connection),
                            ex.message
                        )
                    )
                }
                // Any failure leaves OK unclickable until the next successful test.
                setClickable(binding.wflOkBtn, false)
            }
        }
    }


    fun onClickWflApiKey(view: View) {
        // With no app to handle the link, startActivity throws ActivityNotFoundException and an
        // alert shows the URL instead.
        val intent = Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.wfl_api_key_link)))
        try {
            startActivity(intent)
        } catch (e: ActivityNotFoundException) {
            Helper.showAlert(
                this,
                String.format(
                    getString(R.string.alert_cannot_open_url),
                    getString(R.string.wfl_api_key_link)
                )
            )
        }
    }

    val textChangeListener = object : TextWatcher {
        override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
        override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}

        override fun afterTextChanged(editable: Editable?) {
            // Any edit to the key blocks OK while the service is enabled, so a changed key must be
            // retested before saving.
            setClickable(binding.wflOkBtn, !binding.wflEnabled.isChecked)
            setClickable(
                binding.wflTestBtn,
                binding.wflEnabled.isChecked && binding.wflApikey.text != null && binding.wflApikey.text!!.isNotBlank()
            )
        }
    }

    /**
     * Clickable and focusable are toggled together, and alpha 0.5 dims the button as a visual cue.
     */
    private fun setClickable(button: Button, clickable: Boolean) {
        button.isClickable = clickable
        button.isFocusable = clickable
        button.alpha = if (clickable) 1.0f else 0.5f
    }

    private fun setStatus(status: String) {
        binding.wflTestState.text = status
        binding.wflTestState.visibility = View.VISIBLE
    }
}
