/*
 * Lets the user turn the Weather Underground link on or off, enter an API key and station ID,
 * check them against the station-data endpoint, and save them to the default shared preferences.
 * onCreate restores the saved values, and two listeners keep the Test and OK buttons in step with
 * the form. While the feature is on, OK is locked until a test succeeds. onClickTest runs on the
 * main thread through the activity's own coroutine scope and a single HTTP client shared by all
 * instances. It reports either where the station is or why the check failed, and onDestroy cancels
 * any test still running.
 */
package com.zenlanix.weatherstation.wunderground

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
import com.zenlanix.weatherstation.databinding.ActivityWuLoginBinding
import com.zenlanix.weatherstation.helpers.CityHelper
import com.zenlanix.weatherstation.helpers.Helper
import com.zenlanix.weatherstation.helpers.RequestHelper
import com.zenlanix.weatherstation.helpers.UnitHelper
import com.zenlanix.weatherstation.location.DistanceHelper
import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.plugins.ClientRequestException
import io.ktor.client.plugins.DefaultRequest
import io.ktor.client.plugins.HttpResponseValidator
import io.ktor.client.plugins.ServerResponseException
import io.ktor.client.plugins.contentnegotiation.ContentNegotiation
import io.ktor.client.plugins.logging.Logging
import io.ktor.client.plugins.observer.ResponseObserver
import io.ktor.client.request.get
import io.ktor.client.request.header
import io.ktor.client.request.parameter
import io.ktor.http.ContentType
import io.ktor.http.HttpHeaders
import io.ktor.http.HttpStatusCode
import io.ktor.http.Url
import java.util.Locale
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancelChildren
import kotlinx.coroutines.launch

class LoginActivity : AppCompatActivity(), CoroutineScope {

    private lateinit var binding: ActivityWuLoginBinding
    /**
     * A SupervisorJob means one failed child does not cancel the scope. onDestroy cancels only the
     * children, so the job itself stays usable.
     */
    private val job = SupervisorJob()
    override val coroutineContext: CoroutineContext
        get() = Dispatchers.Main + job

    companion object {
        /**
         * Held in the companion object so one client serves every instance of the activity.
         * Because expectSuccess is set, a 4xx response throws ClientRequestException and a 5xx
         * response throws ServerResponseException, and onClickTest sorts these by type.
         */
        private val httpClient = HttpClient {

            expectSuccess = true
            install(ContentNegotiation, RequestHelper.configureContentNegotiation)
            install(Logging, RequestHelper.configureLogging)
            install(ResponseObserver, RequestHelper.configureResponseObserver)
            // Every request is sent with a JSON Content-Type header
            install(DefaultRequest) {
                header(HttpHeaders.ContentType, ContentType.Application.Json)
            }

            // Handle empty response
            HttpResponseValidator {
                // A 204 counts as success, so expectSuccess lets it through. This validator turns
                // it into EmptyResponseException before body() tries to parse an empty payload.
                validateResponse { response ->
                    if (response.status == HttpStatusCode.NoContent) {
                        throw EmptyResponseException("Empty response")
                    }
                }
            }
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        coroutineContext.cancelChildren()
    }

    private val textChangeListener = object : TextWatcher {
        override fun afterTextChanged(s: Editable?) {
            // Any edit while the feature is on locks OK again, so a changed key or station must
            // pass a new test before it can be saved.
            setClickable(binding.wuOkBtn, !binding.wuEnabled.isChecked)
            setClickable(
                binding.wuTestBtn, (binding.wuEnabled.isChecked &&
                        !binding.wuApikey.text.isNullOrBlank() &&
                        !binding.wuStationId.text.isNullOrBlank())
            )
        }

        override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

        override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
    }

    /**
     * Lazy because getString needs the activity's context, which is not ready when the object is
     * constructed.
     */
    private val urlStationInfo: Url by lazy {
        Url(getString(R.string.wunderground_station_data_url))
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityWuLoginBinding.inflate(layoutInflater)
        setContentView(binding.root)
        val pref = PreferenceManager.getDefaultSharedPreferences(this)
        binding.wuApikey.addTextChangedListener(textChangeListener)
        binding.wuStationId.addTextChangedListener(textChangeListener)
        binding.wuEnabled.setOnCheckedChangeListener { _, isChecked ->
            binding.wuApikey.isEnabled = isChecked
            binding.wuStationId.isEnabled = isChecked
            setClickable(
                binding.wuTestBtn, (isChecked &&
                        !binding.wuApikey.text.isNullOrBlank() &&
                        !binding.wuStationId.text.isNullOrBlank())
            )
            setClickable(binding.wuOkBtn, !isChecked)
        }

        // Order matters here. Restoring the checkbox fires the checked listener, but only if the
        // value changes from false. The setText calls that follow fire the text watcher, so a
        // saved enabled state leaves OK locked until the next successful test.
        binding.wuEnabled.isChecked = pref.getBoolean("pref_wu_enabled", false)
        binding.wuApikey.setText(pref.getString("pref_wu_apikey", null))
        binding.wuStationId.setText(pref.getString("pref_wu_station_id", null))
    }

    fun onClickOk(view: View) {
        val editor = PreferenceManager.getDefaultSharedPreferences(this).edit()
        editor.putBoolean("pref_wu_enabled", binding.wuEnabled.isChecked)
        editor.putString("pref_wu_apikey", binding.wuApikey.text.toString().trim())
        // Trimmed and upper-cased with Locale.ROOT, the same way onClickTest sends it, so the
        // saved ID matches the tested one. ROOT avoids locale-specific case rules such as the
        // Turkish dotless i.
        editor.putString("pref_wu_station_id", binding.wuStationId.text.toString().trim().uppercase(Locale.ROOT))
        editor.apply()
        finish()
    }

    fun onClickCancel(view: View) {
        finish()
    }

    fun onClickTest(view: View) {
        launch {
            try {
                // The request reads the current field values when it is sent. get suspends the
                // coroutine without blocking the main thread, so the UI calls made afterwards are
                // still on the main thread.
                val data: Observations = httpClient.get(urlStationInfo) {
                    parameter("stationId", binding.wuStationId.text.toString().trim().uppercase(Locale.ROOT))
                    parameter("apiKey", binding.wuApikey.text.toString().trim())
                }.body()

                // Only the first observation is used. An empty list counts as "no data", just like
                // a 204 response.
                if (data.observations.any()) {
                    val observation = data.observations[0]
                    val prefs = PreferenceManager.getDefaultSharedPreferences(this@LoginActivity)
                    val city = CityHelper.getCity(prefs)
                    val unitHelper = UnitHelper(this@LoginActivity)
                    // The distance between the saved city and the station. It may be null, for
                    // example when no city is saved, and then the message is only "neighborhood,
                    // country".
                    val distance = DistanceHelper.getDistance(
                        city?.lat,
                        city?.lon,
                        observation.lat,
                        observation.lon
                    )
                    val msg = StringBuilder().append(observation.neighborhood).append(", ")
                        .append(observation.country).also { builder ->
                            if (distance != null) {
                                builder.append(", ").append(unitHelper.getDistance(distance))
                            }
                        }.toString()
                    setStatus("${getString(R.string.wu_test_successful)}\n$msg")
                    setClickable(binding.wuOkBtn, true)
                } else {
                    setStatus(getString(R.string.wfl_test_failed_no_data))
                    setClickable(binding.wuOkBtn, false)
                }
            } catch (e: Exception) {
                when (e) {
                    is EmptyResponseException -> {
                        setStatus(getString(R.string.wfl_test_failed_no_data))
                    }
                    is ServerResponseException -> {
                        // A 5xx response. The status and the exception are passed to the format
                        // string, which decides what to show.
                        setStatus(
                            String.format(
                                getString(R.string.wu_test_failed_other),
                                e.response.status,
                                e
                            )
                        )
                    }
                    is ClientRequestException -> {
                        // 401 is treated as a bad API key. Other client errors, such as 404 for an
                        // unknown station, get the generic failure message.
                        if (e.response.status == HttpStatusCode.Unauthorized) {
                            setStatus(
                                String.format(
                                    getString(R.string.wu_test_failed_wrong_apikey),
                                    e.response.status
                                )
                            )
                        } else {
                            setStatus(
                                String.format(
                                    getString(R.string.wu_test_failed_other),
                                    e.response.status
                                )
                            )
                        }
                    }
                    else -> {
                        // Catches everything else, such as network failures, JSON parse errors and
                        // 3xx responses, which expectSuccess also throws on. The exception message
                        // is shown as the reason.
                        setStatus(
                            String.format(
                                getString(R.string.wu_test_failed_no_connection),
                                e.message
                            )
                        )
                    }
                }
                // Any failure locks OK, so credentials that failed cannot be saved while the
                // feature is on.
                setClickable(binding.wuOkBtn, false)
            }
        }
    }

    fun onClickWuApiKey(view: View) {
        val website = getString(R.string.wu_api_key_link)
        val uriWebSite: Uri = Uri.parse(website)
        val intent = Intent(Intent.ACTION_VIEW, uriWebSite)
        // startActivity throws ActivityNotFoundException when no installed app handles ACTION_VIEW
        // for this URI. The alert then shows the link so the user can open it by hand.
        try {
            startActivity(intent)
        } catch (e: ActivityNotFoundException) {
            Helper.showAlert(this, String.format(getString(R.string.alert_cannot_open_url), getString(R.string.wu_api_key_link)))
        }
    }

    /**
     * The button stays enabled but stops taking clicks and focus. It is dimmed to half alpha so
     * its state is visible.
     */
    private fun setClickable(button: Button, clickable: Boolean) {
        button.isClickable = clickable
        button.isFocusable = clickable
        button.alpha = if (clickable) 1.0f else 0.5f
    }

    /**
     * The status view is shown on the first result and then keeps the latest message.
     */
    private fun setStatus(status: String) {
        binding.wuTestState.text = status
        binding.wuTestState.visibility = View.VISIBLE
    }
}
