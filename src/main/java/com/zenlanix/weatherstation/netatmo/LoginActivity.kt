/*
 * Lets the user turn Netatmo on, sign in through an OAuth redirect, choose a station and its
 * indoor, outdoor, wind and rain modules, and save their IDs and names to the default
 * SharedPreferences. onCreate reads the saved IDs, then picks one of two paths. If the intent's
 * data URI carries a code, processOAuthCallback checks the state, gets a token and fills the
 * station spinner; selecting a station refills the four module spinners. Otherwise it shows the
 * stored names as plain text. onClickOk writes every spinner's selection back and closes, and
 * onClickLogin starts the login and closes.
 */
package com.zenlanix.weatherstation.netatmo

import android.content.SharedPreferences
import android.net.Uri
import android.os.Bundle
import android.util.Log
import android.view.View
import android.widget.AdapterView
import android.widget.Button
import android.widget.Spinner
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.preference.PreferenceManager
import com.zenlanix.weatherstation.R
import com.zenlanix.weatherstation.databinding.ActivityNetatmoLoginBinding
import com.zenlanix.weatherstation.helpers.CityHelper
import com.zenlanix.weatherstation.json.City
import com.zenlanix.weatherstation.netatmo.api.BaseType
import com.zenlanix.weatherstation.netatmo.api.Device
import com.zenlanix.weatherstation.netatmo.api.Module
import com.zenlanix.weatherstation.netatmo.api.ModuleType
import com.zenlanix.weatherstation.netatmo.api.NetatmoHttpClient
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancelChildren
import kotlinx.coroutines.launch

@Suppress("unused")
class LoginActivity : AppCompatActivity(), CoroutineScope {
    /**
     * A SupervisorJob keeps one failed child coroutine from cancelling the job or its siblings.
     * The Main dispatcher lets launched blocks update views directly.
     */
    private val job = SupervisorJob()
    override val coroutineContext: CoroutineContext
        get() = Dispatchers.Main + job

    override fun onDestroy() {
        super.onDestroy()
        // Cancels a login coroutine still running, so it cannot touch views after destroy. The job
        // itself stays active.
        coroutineContext.cancelChildren()
    }


    private lateinit var binding: ActivityNetatmoLoginBinding

    private lateinit var netatmoClient: NetatmoClient
    private var city: City? = null

    /**
     * IDs saved earlier are read in onCreate and used only to preselect matching spinner entries.
     * Null means no earlier choice, so the first or nearest entry is used instead.
     */
    private var station: String? = null
    private var indoor: String? = null
    private var outdoor: String? = null
    private var wind: String? = null
    private var rain: String? = null


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityNetatmoLoginBinding.inflate(layoutInflater)

        setContentView(binding.root)
        netatmoClient = NetatmoClient(this)

        // data is null on a normal launch. Whether the code query parameter is present decides
        // between the callback branch and the stored-settings branch.
        val data = intent?.data
        val state = data?.getQueryParameter("state");
        val code = data?.getQueryParameter("code");

        val preferences = PreferenceManager.getDefaultSharedPreferences(this)
        city = CityHelper.getCity(preferences)

        station = preferences.getString("pref_netatmo_station_id", null)
        indoor = preferences.getString("pref_netatmo_indoor_id", null)
        outdoor = preferences.getString("pref_netatmo_outdoor_id", null)
        wind = preferences.getString("pref_netatmo_wind_id", null)
        rain = preferences.getString("pref_netatmo_rain_id", null)

        // When the checkbox is ticked, Login is usable and OK is dimmed. When it is unticked, the
        // reverse holds. In the ticked state, OK comes back only after a successful login.
        binding.netatmoEnabled.setOnCheckedChangeListener { _, checked ->
            setClickable(binding.netatmoLoginBtn, checked)
            setClickable(binding.netatmoOkBtn, !checked)
        }
        binding.netatmoOkBtn.setOnClickListener { v -> onClickOk(v) }
        binding.netatmoCancelBtn.setOnClickListener { v -> onClickCancel(v) }
        binding.netatmoLoginBtn.setOnClickListener { v -> onClickLogin(v) }

        // OAuth callback branch. Setting isChecked fires the listener above, which dims OK. Login
        // is then dimmed too, so neither button works until processOAuthCallback finishes.
        if (code != null) {
            binding.netatmoEnabled.isChecked = true
            setClickable(binding.netatmoLoginBtn, false)
            processOAuthCallback(data, code, state)
        } else {
            val enabled = preferences.getBoolean("pref_netatmo_enabled", false)
            binding.netatmoEnabled.isChecked = enabled
            setClickable(binding.netatmoLoginBtn, enabled)
            setClickable(binding.netatmoOkBtn, !enabled)

            // With a valid session, each saved name is shown as text instead of a spinner. The
            // spinners get no adapter on this path.
            if (netatmoClient.isLoggedInAndValid()) {
                binding.netatmoStationDataLayout.visibility = View.VISIBLE
                appendStationDataPiece(
                    preferences,
                    "pref_netatmo_station_name",
                    binding.netatmoStationName,
                    binding.stationNamesDropDown
                )
                appendStationDataPiece(
                    preferences,
                    "pref_netatmo_indoor_name",
                    binding.netatmoIndoorName,
                    binding.indoorNamesDropDown
                )
                appendStationDataPiece(
                    preferences,
                    "pref_netatmo_outdoor_name",
                    binding.netatmoOutdoorName,
                    binding.outdoorNamesDropDown
                )
                appendStationDataPiece(
                    preferences,
                    "pref_netatmo_wind_name",
                    binding.netatmoWindName,
                    binding.windNamesDropDown
                )
                appendStationDataPiece(
                    preferences,
                    "pref_netatmo_rain_name",
                    binding.netatmoRainName,
                    binding.rainNamesDropDown
                )
                setStatus(
                    getString(R.string.netatmo_logged_in)
                )
            } else {
                setStatus(
                    getString(R.string.netatmo_not_logged_in)
                )
            }
        }
    }

    /**
     * Hides the spinner and shows the stored name in its place. A missing key gives null, which
     * leaves the TextView empty.
     */
    private fun appendStationDataPiece(
        preferences: SharedPreferences,
        key: String,
        view: TextView,
        spinner: Spinner
    ) {
        spinner.visibility = View.GONE
        val value = preferences.getString(key, null)
        view.text = value
        view.visibility = View.VISIBLE
    }


    /**
     * Runs on the Main dispatcher. Any exception, including the state mismatch below, is caught
     * and ends in the failed status with OK dimmed.
     */
    private fun processOAuthCallback(data: Uri?, code: String, state: String?) {
        launch {
            try {
                val preferences = PreferenceManager.getDefaultSharedPreferences(this@LoginActivity)
                val savedState = preferences.getString(NetatmoHttpClient.KEY_LOGIN_STATE, null)
                // The returned state must equal the one saved under KEY_LOGIN_STATE. Null on
                // either side counts as a mismatch.
                if (state == null || savedState == null || state != savedState) {
                    throw IllegalStateException("Submitted state '$state' doesn't match saved state '$savedState'")
                }

                binding.netatmoPleaseWait.visibility = View.VISIBLE
                // The full callback URI, with its query, is passed as the second argument together
                // with the code.
                netatmoClient.getToken(code, data.toString())

                // With no city configured, the coordinates fall back to 0.0, 0.0.
                val info = netatmoClient.getStationInfo(city?.lat ?: 0.0, city?.lon ?: 0.0)

                val devices = info.devices
                binding.netatmoStationDataLayout.visibility = View.VISIBLE
                if (devices.any()) {
                    // Preselection order is the saved station ID, then the device flagged nearest,
                    // then the first device. For example, with devices [A, B], no saved match and
                    // B nearest, B is chosen.
                    var stationDevice: Device? = devices.find { it.id == station }
                    if (stationDevice == null) stationDevice = devices.find { it.isNearest == true }
                        ?: devices[0]
                    // The listener is attached before the adapter and the selection are set, so
                    // choosing a station, the initial one included, fills the module spinners
                    // through populateDropDowns.
                    binding.stationNamesDropDown.onItemSelectedListener =
                        object : AdapterView.OnItemSelectedListener {
                            override fun onItemSelected(
                                parent: AdapterView<*>?,
                                view: View?,
                                position: Int,
                                id: Long
                            ) {
                                val device =
                                    binding.stationNamesDropDown.selectedItem as Device
                                populateDropDowns(binding, this@LoginActivity, device)
                            }

                            override fun onNothingSelected(parent: AdapterView<*>?) {}
                        }
                    val stationAdapter =
                        DeviceSpinnerAdapter(this@LoginActivity, devices.toTypedArray())
                    binding.stationNamesDropDown.adapter = stationAdapter
                    // stationDevice always comes from devices, so indexOf finds it here.
                    binding.stationNamesDropDown.setSelection(devices.indexOf(stationDevice))
                }
                setStatus(getString(R.string.netatmo_login_successful))
                // OK becomes usable only after the token and station info both load.
                setClickable(binding.netatmoOkBtn, true)
            } catch (e: Exception) {
                Log.e(TAG, "Login failed", e)
                setStatus(getString(R.string.netatmo_login_failed))
                setClickable(binding.netatmoOkBtn, false)
            } finally {
                // Hides the wait indicator on both success and failure.
                binding.netatmoPleaseWait.visibility = View.GONE
            }
        }
    }

    /**
     * Splits the device's modules by type with an identity comparison. A module of any other type
     * appears in no spinner. The local lists shadow the activity's ID fields, so the saved IDs are
     * read through activity.
     */
    private fun populateDropDowns(
        binding: ActivityNetatmoLoginBinding,
        activity: LoginActivity,
        device: Device
    ) {
        val modules = device.modules
        val indoor = modules.filter { m -> m.moduleType === ModuleType.Indoor }
        setModuleDropDown(activity, indoor, binding.indoorNamesDropDown, activity.indoor)

        val outdoor = modules.filter { m -> m.moduleType === ModuleType.Outdoor }
        setModuleDropDown(activity, outdoor, binding.outdoorNamesDropDown, activity.outdoor)

        val rain = modules.filter { m -> m.moduleType === ModuleType.Rain }
        setModuleDropDown(activity, rain, binding.rainNamesDropDown, activity.rain)

        val wind = modules.filter { m -> m.moduleType === ModuleType.Wind }
        setModuleDropDown(activity, wind, binding.windNamesDropDown, activity.wind)
    }

    private fun setModuleDropDown(
        activity: LoginActivity, list: List<Module>,
        spinner: Spinner,
        id: String?
    ) {
        // Prefers the module whose ID matches the saved one and otherwise takes the first. For
        // example, if saved ID X is absent from [M1, M2], M1 is selected.
        var moduleData: Module? = null
        if (list.any()) {
            moduleData = list.find { m -> m.id == id }
            if (moduleData == null) moduleData = list[0]
        }
        val adapter = ModuleSpinnerAdapter(activity, list.toTypedArray())
        spinner.adapter = adapter
        spinner.setSelection(list.indexOf(moduleData))
    }

    /**
     * Every spinner is written, whichever branch filled it. A spinner without a selected item has
     * its ID and name keys removed by storeValues.
     */
    fun onClickOk(view: View) {
        val preferences = PreferenceManager.getDefaultSharedPreferences(this)
        val editor = preferences.edit()
        editor.putBoolean("pref_netatmo_enabled", binding.netatmoEnabled.isChecked)

        storeValues(editor, binding.stationNamesDropDown, "pref_netatmo_station_id", "pref_netatmo_station_name")
        storeValues(editor, binding.indoorNamesDropDown, "pref_netatmo_indoor_id", "pref_netatmo_indoor_name")
        storeValues(editor, binding.outdoorNamesDropDown, "pref_netatmo_outdoor_id", "pref_netatmo_outdoor_name")
        storeValues(editor, binding.windNamesDropDown, "pref_netatmo_wind_id", "pref_netatmo_wind_name")
        storeValues(editor, binding.rainNamesDropDown, "pref_netatmo_rain_id", "pref_netatmo_rain_name")

        // apply writes asynchronously, so finish can follow at once.
        editor.apply()
        finish()
    }

    // Helper function to store data to preferences.
    // If the object selected is null, the named keys will be deleted. Otherwise ID and the name will be stored.
    private fun storeValues(editor: SharedPreferences.Editor, dropDown: Spinner, keyId: String, keyName: String) {
        // A safe cast: a null selection, or an item that is not a BaseType, is treated as no
        // selection.
        val selected = dropDown.selectedItem as? BaseType
        if (selected == null) {
            editor.remove(keyId)
            editor.remove(keyName)
        }
        else {
            editor.putString(keyId, selected.id)
            editor.putString(keyName, selected.name)
        }
    }

    fun onClickCancel(view: View) {
        finish()
    }

    /**
     * Starts the login and closes the activity. Completion is handled later when onCreate sees a
     * code in the intent's data.
     */
    fun onClickLogin(view: View) {
        netatmoClient.login()
        finish()
    }

    /**
     * Only clickability, focusability and alpha change; a dimmed button shows at half opacity.
     * isEnabled is left untouched.
     */
    private fun setClickable(button: Button, enabled: Boolean) {
        button.isClickable = enabled
        button.isFocusable = enabled
        button.alpha = if (enabled) 1.0f else 0.5f
    }

    /**
     * Null hides the status line; any other text shows it.
     */
    private fun setStatus(status: String?) {
        if (status == null) {
            binding.netatmoLoginState.visibility = View.GONE
        } else {
            binding.netatmoLoginState.text = status
            binding.netatmoLoginState.visibility = View.VISIBLE
        }
    }

    companion object {
        private const val TAG = "LoginActivity"
    }
}
