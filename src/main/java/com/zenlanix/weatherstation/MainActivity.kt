/*
 * The activity runs a full-screen weather station screen. It takes its location from a saved or
 * restored city, from a place picker, or from LocationHandler, fetches weather through
 * WeatherHelper, and paints the current conditions, hourly and daily lists, a history graph and an
 * optional radar. initUiElements copies preference values into fields and views once, and
 * onSharedPreferenceChanged then re-runs the matching setter whenever one of them changes.
 * updateWeather is the central path: it repaints from the cached weatherModel, decides from force,
 * a persisted update-required flag and the age of lastUpdateTime whether a fetch is due, then
 * stores history rows and repaints. While resumed, a main-looper handler reposts the refresh
 * runnable every five minutes, and launched coroutines run on Main under a SupervisorJob whose
 * children are cancelled in onDestroy.
 */
package com.zenlanix.weatherstation

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.graphics.Typeface
import android.location.Location
import android.net.Uri
import android.os.Bundle
import android.os.Looper
import android.provider.AlarmClock
import android.util.Log
import android.view.View
import android.view.Window
import android.view.WindowManager
import android.view.animation.AlphaAnimation
import android.view.animation.Animation
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.app.AppCompatDelegate
import androidx.preference.PreferenceManager
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.google.android.material.snackbar.Snackbar
import com.zenlanix.weatherstation.adapters.DailyForecastRecyclerViewAdapter
import com.zenlanix.weatherstation.adapters.HourlyForecastRecyclerViewAdapter
import com.zenlanix.weatherstation.battery.BatteryHelper
import com.zenlanix.weatherstation.databinding.ActivityMainBinding
import com.zenlanix.weatherstation.details.DetailsViewMain
import com.zenlanix.weatherstation.display.DisplayHelper
import com.zenlanix.weatherstation.display.DisplayOffHelper
import com.zenlanix.weatherstation.entity.WeatherObject
import com.zenlanix.weatherstation.helpers.BillingHelper
import com.zenlanix.weatherstation.helpers.CityHelper
import com.zenlanix.weatherstation.helpers.ColorHelper
import com.zenlanix.weatherstation.helpers.DateTimeHelper
import com.zenlanix.weatherstation.helpers.ForecastHelper
import com.zenlanix.weatherstation.helpers.HandlerWithID
import com.zenlanix.weatherstation.helpers.Helper
import com.zenlanix.weatherstation.helpers.MarketHelper
import com.zenlanix.weatherstation.helpers.PopupHelper
import com.zenlanix.weatherstation.helpers.PreferencesHelper
import com.zenlanix.weatherstation.helpers.PressureTendencyHelper
import com.zenlanix.weatherstation.helpers.UnitHelper
import com.zenlanix.weatherstation.history.GraphHelper
import com.zenlanix.weatherstation.history.HistoricalDataManager
import com.zenlanix.weatherstation.history.HistoryType
import com.zenlanix.weatherstation.history.database.HistoricalDataDb
import com.zenlanix.weatherstation.icons.WeatherDrawable
import com.zenlanix.weatherstation.json.City
import com.zenlanix.weatherstation.json.Forecast
import com.zenlanix.weatherstation.json.WeatherInfo
import com.zenlanix.weatherstation.location.LatLng
import com.zenlanix.weatherstation.location.LocationHandler
import com.zenlanix.weatherstation.location.LocationHelper
import com.zenlanix.weatherstation.map.RadarView
import com.zenlanix.weatherstation.netatmo.NetatmoClient
import com.zenlanix.weatherstation.promo.PromoHelper
import com.zenlanix.weatherstation.splitpane.SplitPaneLayout
import com.zenlanix.weatherstation.sunevent.SunriseSunset
import com.zenlanix.weatherstation.temperature.TemperatureAdapter
import com.zenlanix.weatherstation.temperature.ViewMode
import com.zenlanix.weatherstation.upgrade.EntitlementsHelper
import com.zenlanix.weatherstation.upgrade.UpgradeActivity
import com.zenlanix.weatherstation.weather.WeatherHelper
import com.zenlanix.weatherstation.weatheritems.ItemsFactory
import com.zenlanix.weatherstation.weatheritems.LayoutEditorActivity
import com.zenlanix.weatherstation.widget.WidgetHelper
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import kotlin.coroutines.CoroutineContext
import kotlin.math.roundToInt
import kotlinx.coroutines.CompletableJob
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancelChildren
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Receives preference changes, pull-to-refresh and splitter moves as its own listener, and is its
 * own coroutine scope, so `launch` inside it starts work on the main thread.
 */
class MainActivity 
    : AppCompatActivity(), SharedPreferences.OnSharedPreferenceChangeListener,
    SwipeRefreshLayout.OnRefreshListener, SplitPaneLayout.OnSplitterPositionChangedListener,
    CoroutineScope {

    // A SupervisorJob lets one failing child coroutine end without cancelling the other children;
    // onDestroy cancels the children but not the job itself.
    private val job = SupervisorJob()
    // Main is the default dispatcher, so launched blocks may touch views directly; database and
    // background work switches to Dispatchers.IO explicitly.
    override val coroutineContext: CoroutineContext
        get() = Dispatchers.Main + job
   
    // Replaced by a fresh instance whenever a unit preference changes, so code holding the old
    // reference keeps formatting with the old units.
    lateinit var unitHelper: UnitHelper

    private lateinit var netatmoClient: NetatmoClient
    // Kept so that a later update with a good status can dismiss the indefinite login hint.
    private var netatmoLoginFailureHint: Snackbar? = null

    private lateinit var batteryHelper: BatteryHelper

    private lateinit var dbHelper: HistoricalDataDb
    // Set up in initUiElements with a UTC zone and Locale.US, so the timestamp digits and zone do
    // not depend on the device settings.
    private var historyParameterDateFormat: SimpleDateFormat? = null

    lateinit var dateTimeHelper: DateTimeHelper

    // Runs on the main looper, so its runnables may update views. It also tracks posts by ID,
    // which lets startAutoRefreshWeather avoid scheduling the refresh loop twice.
    private val backgroundHandler = HandlerWithID(Looper.getMainLooper())

    private val locationHelper = LocationHelper(this)

    // Either derived from the city by setCity, or set from a position by setLocation, which also
    // clears city so the next fetch goes by coordinates alone.
    private var location: Location? = null
    private var city: City? = null
    private lateinit var language: String
    // In milliseconds: 30 × 60 × 1000 = 1,800,000. setRefreshFrequency overwrites it during
    // onCreate.
    private var refreshFrequency = (30 * 60 * 1000).toLong() // By default, no more than every 30 minutes

    private var splitPane: SplitPaneLayout? = null
    // In metres after setHistoryDistance converts the stored preference.
    private var historyDistance = 20.0
    private lateinit var displayHelper: DisplayHelper
    private var displayOffHelper: DisplayOffHelper? = null
    // The last fetched model. It is restored from the instance bundle and painted before any
    // fetch, so the screen is filled at once after a restart.
    private var weatherModel: WeatherInfo? = null
    private var lastUpdateTime: Date? = null
    private lateinit var itemsFactory: ItemsFactory

    // Each run reposts itself five minutes later, so the loop keeps going until stopAutoRefresh
    // removes it. When night-time updates are off and the display helper reports night, the run
    // only reschedules and does no work.
    private val updateWeatherRunnable = Runnable {
        if (noUpdatesAtNight && (displayHelper.isNightNow())) {
            startAutoRefreshWeather()
        } else {
            launch {
                autoRefreshWeather(this@MainActivity)
            }
            startAutoRefreshWeather()
        }
    }
    // Posted by delayedHideSystemUi with a delay and removed by killDelayedHideSystemUi.
    private val hideSystemUiRunnable = Runnable { hideSystemUI() }

    var hideEqualTemp = true
    private var fullScreen = true
    private var scaleLayout = true
    private var showInsideTemp = false
    // Starts at 1 with the pro entitlement and 3 without it; setForecastInterval replaces it from
    // the preference in onCreate.
    private var forecastInterval: Int = if (EntitlementsHelper.hasProEntitlement) 1 else 3
    private var historyInterval: Int = 1
    private var historyLineType: Int = 1
    private var historyValuesNumber: Int = 12
    // Only an initial value; setFutureValuesNumber overwrites it during initUiElements.
    private var futureValuesNumber: Int = if (EntitlementsHelper.hasProEntitlement) 4 else 0
    private var historyTypeLine: HistoryType = GraphHelper.historyTypeLineDefault
    private var historyTypeBars: HistoryType = GraphHelper.historyTypeBarsDefault
    private var currentHourForecast = false
    private var currentDayForecast = true
    private var relativeGraphTimes = true
    private var isAlarmSettingsOnTap = false
    private var noUpdatesAtNight = false

    lateinit var temperatureViewMode : ViewMode

    private var dataProviderType = 0
    private var poweredByLink: String? = null
    // The icon's layout size as inflated. setTempFontScale scales from these base values so that
    // repeated scale changes do not compound.
    private var weatherIconOriginalWidth = 0
    private var weatherIconOriginalHeight = 0

    private var locationHandler: LocationHandler? = null

    // True once setLocation has received a non-null position; setGpsIcon reads it.
    private var isGpsFixed = false
    // Mirrors the preference stored under BUNDLE_KEY_IS_UPDATE_REQUIRED; persistUpdateRequired
    // keeps the two in step.
    private var isUpdateRequired = false

    private lateinit var binding: ActivityMainBinding
    private var themeResId: Int = 0

    // Sorted ascending, so the zoom buttons can step to the next or previous index.
    private lateinit var zoomValues: List<Int>

    // Looked up again on every access rather than cached.
    val locale: Locale
        get() = Helper.getLocale(this)

    // Sets the field at once and writes the preference asynchronously with apply, so the flag
    // survives a restart of the activity.
    private fun persistUpdateRequired(required: Boolean, preferences: SharedPreferences) {
        this.isUpdateRequired = required
        preferences.edit().putBoolean(BUNDLE_KEY_IS_UPDATE_REQUIRED, required).apply()
    }

    // Either source is enough. The preference defaults to true, so with no stored value the first
    // updateWeather fetches even when not forced.
    private fun readUpdateRequired(preferences: SharedPreferences): Boolean {
        return this.isUpdateRequired || preferences.getBoolean(BUNDLE_KEY_IS_UPDATE_REQUIRED, true)
    }

    
    // The theme must be set before super.onCreate and the content view so the inflated views pick
    // it up. Fields that initUiElements depends on are built first, and the city and location are
    // restored afterwards.
    override fun onCreate(savedInstanceState: Bundle?) {
        // Window features have to be requested before setContentView.
        supportRequestWindowFeature(Window.FEATURE_NO_TITLE)
        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true)

        val preferences = PreferenceManager.getDefaultSharedPreferences(this)

        // Calls setTheme, which must run before super.onCreate for the theme to apply.
        setPreferredTheme(preferences)

        super.onCreate(savedInstanceState)

        binding = ActivityMainBinding.inflate(layoutInflater)
        setContentView(binding.root)

        // Captures the icon size before initUiElements runs setTempFontScale, which resizes it.
        weatherIconOriginalWidth = binding.weatherIcon.layoutParams.width
        weatherIconOriginalHeight = binding.weatherIcon.layoutParams.height

        language = locale.language

        binding.swipeContainer.setOnRefreshListener(this)

        unitHelper = UnitHelper(this)
        netatmoClient = NetatmoClient(this)
        batteryHelper = BatteryHelper(binding.battery, binding.batteryPercent)

        dbHelper = HistoricalDataDb.create(this)

        dateTimeHelper = DateTimeHelper(this)

        displayHelper = DisplayHelper(this, preferences)
        displayOffHelper = if (DisplayOffHelper.isEnabled(preferences)) DisplayOffHelper(this, preferences) else null

        // Parses the zoom values from a string resource array and sorts them as numbers.
        zoomValues = resources.getStringArray(R.array.pref_radar_zoom_list_values).map { it.toInt() }.sorted()

        // Needs unitHelper, netatmoClient and displayHelper from the lines above:
        // setHistoryDistance uses unitHelper, setScreenAlwaysOn uses displayHelper, and
        // setPoweredByText uses netatmoClient.
        initUiElements(preferences)

        // A local that shadows the field; the field is only set through setCity below.
        var city: City? = null

        // A saved bundle restores the city, the GPS flag, the last model and the update time. A
        // cold start reads the city from preferences and treats GPS as not fixed.
        if (savedInstanceState != null) {
            city = CityHelper.getCity(savedInstanceState)

            this.isGpsFixed = savedInstanceState.getBoolean(BUNDLE_KEY_IS_GPS_FIXED, false)

            weatherModel = savedInstanceState.getParcelable(BUNDLE_KEY_WEATHER_MODEL)

            // Without the containsKey check a missing key would read as 0 and give a Date at zero
            // milliseconds, not a null that marks the time as unknown.
            if (savedInstanceState.containsKey(BUNDLE_KEY_LAST_UPDATE_TIME)) {
                lastUpdateTime = Date(savedInstanceState.getLong(BUNDLE_KEY_LAST_UPDATE_TIME))
            }
        } else {
            city = CityHelper.getCity(preferences)
            isGpsFixed = false
        }

        if (city != null) {
            setCity(city)
        }

        locationHandler = LocationHandler(this)

        // Asks for a position when there is no city, or when the city came neither from the user
        // nor from the bundle. A manually chosen or restored city is kept without GPS.
        if (city == null || (!city.isManuallySet && !city.restoredFromBundle)) {
            locationHandler!!.setLocationOrAskForPermission()
        }

        if (fullScreen) hideSystemUI()
    }

    // Each resume starts a non-forced update, which repaints from the cache and fetches only if
    // the refresh period has passed, and then restarts the five-minute loop.
    override fun onResume() {
        super.onResume()
        batteryHelper.registerReceiver(this)
        launch {
            updateWeather(false)
        }
        PreferenceManager.getDefaultSharedPreferences(this).registerOnSharedPreferenceChangeListener(this)
        startAutoRefresh()
        displayHelper.onResume()
        displayOffHelper?.onResume()
    }

    // Stops the refresh loop and any pending system-UI hide, so no handler work runs while the
    // activity is in the background.
    override fun onPause() {
        super.onPause()
        PreferenceManager.getDefaultSharedPreferences(this).registerOnSharedPreferenceChangeListener(this)
        batteryHelper.unregisterReceiver(this)
        stopAutoRefresh()
        displayHelper.onPause()
        displayOffHelper?.onPause()
    }

    // Stores the city through CityHelper, the model as a Parcelable and the update time in
    // milliseconds, which are the forms onCreate reads back.
    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putBoolean(BUNDLE_KEY_IS_GPS_FIXED, this.isGpsFixed)
        if (city != null) CityHelper.storeCity(outState, city!!)
        if (weatherModel != null) outState.putParcelable(BUNDLE_KEY_WEATHER_MODEL, weatherModel)
        if (lastUpdateTime != null) outState.putLong(BUNDLE_KEY_LAST_UPDATE_TIME, lastUpdateTime!!.time)
    }

    // Cancels running fetches so that none of them touches views after the activity is destroyed.
    override fun onDestroy() {
        coroutineContext.cancelChildren()
        PreferenceManager.getDefaultSharedPreferences(this).unregisterOnSharedPreferenceChangeListener(this)
        super.onDestroy()
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)

        // The permission flow belongs to locationHandler, which onCreate creates before any
        // request can return.
        locationHandler!!.onRequestPermissionsResult(requestCode, permissions, grantResults)
    }

    fun onClickEditCity(view: View?) {
        editCity()
    }

    fun onClickCurrentLocation(view: View?) {
        locationHandler!!.setLocationOrAskForPermission()
    }

    private fun editCity() {
        // The chosen place comes back in onActivityResult under PLACE_AUTOCOMPLETE_REQUEST.
        startActivityForResult(locationHelper.createIntent(), PLACE_AUTOCOMPLETE_REQUEST)
    }

    // Handles only a successful result for the place picker. The selected city is shown, stored in
    // preferences, and fetched with force so the new place does not wait out the refresh period.
    @Deprecated("Deprecated in Java")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        @Suppress("DEPRECATION")
        super.onActivityResult(requestCode, resultCode, data)

        val preferences = PreferenceManager.getDefaultSharedPreferences(this)

        if (resultCode != RESULT_OK) return
        if (requestCode == PLACE_AUTOCOMPLETE_REQUEST) {
            // Relies on an OK result from the picker carrying its data intent.
            val city = locationHelper.getResult(data!!)
            if (city != null) {
                setCity(city)
                CityHelper.storeCity(preferences, city)
                launch { updateWeather(true) }
            }
        }
    }

    // A null position shows a toast and opens the city picker only if no location is known yet. A
    // non-null position is taken only when it is the first one or lies at least MIN_DISTANCE away.
    // For example, a fix 300 m from the current one changes nothing but the GPS flag and icon.
    fun setLocation(location: Location?) {
        if (location == null) {
            isGpsFixed = false
            Toast.makeText(this, R.string.gps_doesnt_work, Toast.LENGTH_LONG).show()
            if (this.location == null) editCity()
        } else {
            isGpsFixed = true
            if (this.location == null || this.location!!.distanceTo(location) >= MIN_DISTANCE) {
                Toast.makeText(this, String.format(getString(R.string.position), location.latitude,
                        location.longitude), Toast.LENGTH_LONG).show()
                // Clears the city so that WeatherHelper gets a null city id and cityless = true,
                // and resolves the place from the new coordinates.
                this.city = null
                this.location = location
                launch { updateWeather(true) }
                // Refreshes the attribution link without a city id, since the city was just
                // cleared.
                setPoweredByLink(null)
            }
        }
        setGpsIcon()
    }

    // Keeps city and location consistent: a city brings its own location, and a null city leaves
    // no location.
    private fun setCity(city: City?) {
        this.city = city
        if (this.city != null) {
            binding.cityCountry.text = this.city!!.name
            this.location = this.city!!.location
            setPoweredByLink(null)
        } else {
            this.location = null
        }

        setGpsIcon()
    }

    private fun setGpsIcon() {
        // Shows the fixed icon only when GPS is fixed and the city was not chosen by hand. After
        // setLocation clears the city, the icon stays on not-fixed until updateWeather sets the
        // city again.
        if (this.isGpsFixed && this.city != null && !this.city!!.isManuallySet) {
            binding.gpsButton.setImageResource(R.drawable.ic_my_location_24dp)
        } else {
            binding.gpsButton.setImageResource(R.drawable.ic_gps_not_fixed_24dp)
        }
    }

    // Each setter reads one preference into a field or view; onSharedPreferenceChanged calls the
    // same setters later, so the first read and later changes take one path.
    private fun initUiElements(preferences: SharedPreferences) {
        splitPane = findViewById(R.id.split_pane_layout)
        splitPane?.setOnSplitterPositionChangedListener(this)

        setRefreshFrequency(preferences)

        setHistoryDistance(preferences)

        setUpgradeButtonVisibility()
        setScreenAlwaysOn(preferences)

        setCurrentHourForecast(preferences)
        setCurrentDayForecast(preferences)
        setRelativeGraphTimes(preferences)

        setFullScreen(preferences)
        setScaleLayout(preferences)

        setHideEqualTemp(preferences)
        setShowInsideTemp(preferences)

        setForecastInterval(preferences)
        setHistoryInterval(preferences)
        setHistoryLineType(preferences)
        setHistoryValuesNumber(preferences)
        setFutureValuesNumber(preferences)
        setHistoryTypeLine(preferences)
        setHistoryTypeBars(preferences)

        setShowSeconds(preferences)
        setSmallSeconds(preferences)
        setAlarmSettingsOnTap(preferences)
        setBoldClock(preferences)
        setShowBatteryPercents(preferences)

        // setShowHistory and setShowRadar below call setSplitterPosition again, so the final
        // position takes both visibility flags into account.
        setSplitterPosition(preferences)
        setNoUpdatesAtNight(preferences)

        setClockFontScale(preferences)
        setTempFontScale(preferences)

        setShowHourlyForecasts(preferences)
        setShowDailyForecasts(preferences)
        setShowHistory(preferences)
        setShowRadar(preferences)

        // The UTC zone makes the formatted times match the literal 'Z' in the pattern.
        val utc = TimeZone.getTimeZone("UTC")
        historyParameterDateFormat = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US)
        historyParameterDateFormat!!.timeZone = utc

        binding.weatherHourlyList.setHasFixedSize(true)
        binding.weatherDailyList.setHasFixedSize(true)

        // During onCreate the city field is still null here, so this only sets the temperature
        // mode and the attribution text and link.
        setDataProviderType(preferences)

        setItemsFactory(preferences)

        // Registered before itemsFactory is used by the listener, because setItemsFactory has
        // already run above.
        preferences.registerOnSharedPreferenceChangeListener(this)
    }

    // Loads the radar for the current location with the stored zoom (default 9) and alpha 128.
    // With no location yet the view is left as it is.
    private fun initRadarView(radarView: RadarView, small: Int) {
        val preferences = PreferenceManager.getDefaultSharedPreferences(this)
        val zoom = PreferencesHelper.getIntAsStringOrSetDefault(preferences, "radar_zoom_key", 9)

        launch {
            if (location != null) {
                radarView.load(location!!.latitude, location!!.longitude, zoom, language, alpha = 128, small)
            }
        }
    }

    private fun setItemsFactory(preferences: SharedPreferences) {
        itemsFactory = ItemsFactory(this, preferences)
    }

    // The default is 20 km given in the user's distance unit. The stored value is converted back
    // to km and multiplied by 1000, so a stored 20 in km becomes 20,000 metres.
    private fun setHistoryDistance(preferences: SharedPreferences) {
        val historyDistanceValue = unitHelper.getDistanceValue(20.0)!!
        val historyDistanceStored = PreferencesHelper.getIntAsStringOrSetDefault(preferences, "history_distance_key", historyDistanceValue)
        historyDistance = unitHelper.getDistanceInKm(historyDistanceStored) * 1000
    }

    // Converts minutes to milliseconds: the premium default of 15 gives 900,000 ms and the
    // standard 30 gives 1,800,000 ms.
    private fun setRefreshFrequency(preferences: SharedPreferences) {
        val refreshFrequencyMinutes = PreferencesHelper.getIntAsStringOrSetDefault(preferences, "refresh_frequency_key", if (EntitlementsHelper.hasPremiumEntitlement) REFRESH_MINUTES_PREMIUM else REFRESH_MINUTES_STANDARD)
        refreshFrequency = refreshFrequencyMinutes * 60 * 1000L
    }

    // Stores the mode in a field for the forecast rows and also pushes it to the temperature view.
    private fun setTemperatureMode(preferences: SharedPreferences) {
        temperatureViewMode = TemperatureAdapter.getViewMode(preferences)
        binding.temperatureResult.viewMode = temperatureViewMode
    }

    private fun setHideEqualTemp(preferences: SharedPreferences) {
        hideEqualTemp = PreferencesHelper.getBooleanOrSetDefault(preferences, "hide_equal_temp_key", true)
    }

    private fun setShowInsideTemp(preferences: SharedPreferences) {
        showInsideTemp = PreferencesHelper.getBooleanOrSetDefault(preferences, "show_inside_temp_key", false)
    }

    // Applies at once: hiding uses the current scaleLayout value, and showing clears all system-UI
    // flags.
    private fun setFullScreen(preferences: SharedPreferences) {
        fullScreen = PreferencesHelper.getBooleanOrSetDefault(preferences, "full_screen_key", true)
        if (fullScreen) hideSystemUI() else showSystemUI()
    }

    private fun setScaleLayout(preferences: SharedPreferences) {
        scaleLayout = PreferencesHelper.getBooleanOrSetDefault(preferences, "scale_layout_key", true)
    }

    // With the preference on, the keep-on flag is added unless screen-off-at-night is enabled and
    // it is night now. In that case the flag is neither added nor cleared and stays as it was.
    private fun setScreenAlwaysOn(preferences: SharedPreferences) {
        if (PreferencesHelper.getBooleanOrSetDefault(preferences, "screen_always_on_key", true)) {
            if (!DisplayOffHelper.isEnabled(preferences) || !displayHelper.isNightNow()) {
                window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
            }
        } else {
            window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        }
    }

    private fun setCurrentHourForecast(preferences: SharedPreferences) {
        currentHourForecast = PreferencesHelper.getBooleanOrSetDefault(preferences, "current_hour_forecast_key", false)
    }

    private fun setCurrentDayForecast(preferences: SharedPreferences) {
        currentDayForecast = PreferencesHelper.getBooleanOrSetDefault(preferences, "current_day_forecast_key", true)
    }

    private fun setRelativeGraphTimes(preferences: SharedPreferences) {
        relativeGraphTimes = PreferencesHelper.getBooleanOrSetDefault(preferences, "relative_graph_times_key", false)
    }

    private fun setShowSeconds(preferences: SharedPreferences) {
        binding.textClock.showSeconds = PreferencesHelper.getBooleanOrSetDefault(preferences, "show_seconds_key", false)
    }

    private fun setSmallSeconds(preferences: SharedPreferences) {
        binding.textClock.smallSeconds = PreferencesHelper.getBooleanOrSetDefault(preferences, "small_seconds_key", true)
    }

    private fun setAlarmSettingsOnTap(preferences: SharedPreferences) {
        isAlarmSettingsOnTap = PreferencesHelper.getBooleanOrSetDefault(preferences, "clock_settings_on_tap_key", false)
    }

    // Maps the boolean to a Typeface style constant for the clock view.
    private fun setBoldClock(preferences: SharedPreferences) {
        val bold = PreferencesHelper.getBooleanOrSetDefault(preferences, "bold_clock_key", true)
        binding.textClock.fontTypeface = (if (bold) Typeface.BOLD else Typeface.NORMAL)
    }

    // A percentage, where 100 is normal size.
    private fun setClockFontScale(preferences: SharedPreferences) {
        val scale: Int = PreferencesHelper.getIntAsStringOrSetDefault(preferences, "clock_font_scale_key", 100)
        binding.textClock.fontScale = scale
    }

    // For example, a 96 px icon at scale 150 becomes (96 × 150 / 100f).roundToInt() = 144 px.
    private fun setTempFontScale(preferences: SharedPreferences) {
        val scale: Int = PreferencesHelper.getIntAsStringOrSetDefault(preferences, "temp_font_scale_key", 100)
        binding.temperatureResult.fontScale = scale
        binding.weatherIcon.layoutParams.width = (weatherIconOriginalWidth * scale / 100f).roundToInt()
        binding.weatherIcon.layoutParams.height = (weatherIconOriginalHeight * scale / 100f).roundToInt()
    }

    private fun setShowBatteryPercents(preferences: SharedPreferences) {
        val showBatteryPercents = PreferencesHelper.getBooleanOrSetDefault(preferences, "show_battery_percent_key", false)
        if (showBatteryPercents) binding.batteryPercent.visibility = View.VISIBLE
        else binding.batteryPercent.visibility = View.GONE
    }

    // Acts only when the layout has a split pane and a position was saved. With both history and
    // radar hidden the splitter goes to 0; otherwise it goes to the saved position.
    private fun setSplitterPosition(preferences: SharedPreferences) {
        if (splitPane != null && preferences.contains("pref_splitter_position")) {
            if (!preferences.getBoolean("layout_show_history_key", true) && !preferences.getBoolean("layout_show_radar_key", false))
                splitPane!!.setSplitterPosition(0)
            else
                splitPane!!.setSplitterPosition(preferences.getInt("pref_splitter_position", 0))
        }
    }

    // Only drags by the user are saved, so the programmatic move to 0 when both panes are hidden
    // does not overwrite the stored position.
    override fun onSplitterPositionChanged(splitPaneLayout: SplitPaneLayout, fromUser: Boolean) {
        if (fromUser) {
            val editor = PreferenceManager.getDefaultSharedPreferences(this).edit()
            editor.putInt("pref_splitter_position", splitPaneLayout.splitterPosition)
            editor.apply()
        }
    }

    private fun setNoUpdatesAtNight(preferences: SharedPreferences) {
        noUpdatesAtNight = PreferencesHelper.getBooleanOrSetDefault(preferences, "no_updates_at_night2_key", true)
    }

    // Clears the stored city id when the provider changes, so the next fetch resolves the city
    // again; the attribution link meanwhile falls back to its base without an id.
    private fun setDataProviderType(preferences: SharedPreferences) {
        dataProviderType = PreferencesHelper.getIntAsStringOrSetDefault(preferences, "weather_data_provider_key", 0)
        if (city != null) {
            city!!.id = null
            CityHelper.storeCity(preferences, city!!)
        }
        setTemperatureMode(preferences)
        setPoweredByText(preferences)
        setPoweredByLink(preferences)
    }

    // Falls back to the default preferences when none are passed. Within each provider code a
    // station source is checked in a fixed order: the wu flag first, then wfl, then netatmo, then
    // none. Code 19 has a single string whatever the flags say, and a code not listed leaves the
    // text unchanged.
    private fun setPoweredByText(preferences: SharedPreferences?) {
        var sharedPreferences = preferences
        if (sharedPreferences == null) {
            sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this)
        }
        val wuEnabled = sharedPreferences.getBoolean("pref_wu_enabled", false)
        val wflEnabled = sharedPreferences.getBoolean("pref_wfl_enabled", false)
        val netatmoEnabled = netatmoClient.isLoggedInAndValid()
        when (dataProviderType) {
            0 -> binding.poweredBy.setText(if (wuEnabled) R.string.powered_by_openweathermap_wunderground
                                        else
                                            if (wflEnabled) R.string.powered_by_openweathermap_weatherflow
                    else if (netatmoEnabled) R.string.powered_by_openweathermap_netatmo else R.string.powered_by_openweathermap)
            2 -> binding.poweredBy.setText(if (wuEnabled) R.string.powered_by_accuweather_wunderground
                                        else
                                            if (wflEnabled) R.string.powered_by_accuweather_weatherflow
                    else if (netatmoEnabled) R.string.powered_by_accuweather_netatmo else R.string.powered_by_accuweather)
            4 -> binding.poweredBy.setText(if (wuEnabled) R.string.powered_by_weather_api_wunderground
                                        else
                                            if (wflEnabled) R.string.powered_by_weather_api_weatherflow
                    else if (netatmoEnabled) R.string.powered_by_weather_api_netatmo else R.string.powered_by_weather_api)
            15 -> binding.poweredBy.setText(if (wuEnabled) R.string.powered_by_visual_crossing_wunderground
                                        else
                                            if (wflEnabled) R.string.powered_by_visual_crossing_weatherflow
                    else if (netatmoEnabled) R.string.powered_by_visual_crossing_netatmo else R.string.powered_by_visual_crossing)
            11 -> binding.poweredBy.setText(if (wuEnabled) R.string.powered_by_noaa_wunderground
                                        else
                                            if (wflEnabled) R.string.powered_by_noaa_weatherflow
                    else if (netatmoEnabled) R.string.powered_by_noaa_netatmo else R.string.powered_by_noaa)
            13 -> binding.poweredBy.setText(if (wuEnabled) R.string.powered_by_dwd_wunderground
                                        else
                                            if (wflEnabled) R.string.powered_by_dwd_weatherflow
                    else if (netatmoEnabled) R.string.powered_by_dwd_netatmo else R.string.powered_by_dwd)
            19 -> binding.poweredBy.setText(R.string.powered_by_weather_flow)
        }

    }

    // Codes 0 and 2 append the city id when it is known, so code 0 with id 123 yields the base
    // link plus "/city/123". The other codes use the base link alone, and an unlisted code keeps
    // the previous link.
    private fun setPoweredByLink(preferences: SharedPreferences?) {
        when (dataProviderType) {
            0 -> {
                poweredByLink = getString(R.string.owm_attribution_link)
                if (city?.id != null) {
                    poweredByLink += "/city/" + city!!.id
                }
            }
            2 -> {
                poweredByLink = getString(R.string.accuweather_attribution_link)
                if (city?.id != null) {
                    poweredByLink += "/" + language + "/xx/city/code/weather-forecast/" + city!!.id
                }
            }
            4 -> poweredByLink = getString(R.string.weather_api_attribution_link)
            15 -> poweredByLink = getString(R.string.visual_crossing_attribution_link)
            11 -> poweredByLink = getString(R.string.noaa_attribution_link)
            13 -> poweredByLink = getString(R.string.dwd_attribution_link)
            19 -> poweredByLink = getString(R.string.weather_flow_attribution_link)
        }
    }

    private fun setForecastInterval(preferences: SharedPreferences) {
        forecastInterval = PreferencesHelper.getIntAsStringOrSetDefault(preferences, "forecast_interval_key", if (EntitlementsHelper.hasProEntitlement) 1 else 3)
    }

    private fun setHistoryInterval(preferences: SharedPreferences) {
        historyInterval = PreferencesHelper.getIntAsStringOrSetDefault(preferences, "history_interval_key", 1)
    }

    private fun setHistoryLineType(preferences: SharedPreferences) {
        historyLineType = PreferencesHelper.getIntAsStringOrSetDefault(preferences, "history_line_type_key", 1)
    }

    private fun setHistoryValuesNumber(preferences: SharedPreferences) {
        historyValuesNumber = PreferencesHelper.getIntAsStringOrSetDefault(preferences, "history_values_number_key", 12)
    }

    private fun setFutureValuesNumber(preferences: SharedPreferences) {
        futureValuesNumber = PreferencesHelper.getIntAsStringOrSetDefault(preferences, "future_values_number_key", if (EntitlementsHelper.hasProEntitlement) 6 else 0)
    }

    // Stored as a string and parsed with toInt, so a stored value that is not numeric throws
    // NumberFormatException.
    private fun setHistoryTypeLine(preferences: SharedPreferences) {
        val historyType = preferences.getString("history_type_line_key", GraphHelper.historyTypeLineDefault.value.toString())
        historyTypeLine = HistoryType.fromInt(historyType!!.toInt())
    }

    private fun setHistoryTypeBars(preferences: SharedPreferences) {
        val historyType = preferences.getString("history_type_bars_key", GraphHelper.historyTypeBarsDefault.value.toString())
        historyTypeBars = HistoryType.fromInt(historyType!!.toInt())
    }

    // Values 0, 1 and 2 choose a style. Any other value keeps the current themeResId, which is
    // still 0 on the first call.
    private fun setPreferredTheme(preferences: SharedPreferences) {
        val theme = PreferencesHelper.getIntAsStringOrSetDefault(preferences, "theme_key", 2)
        themeResId = when (theme) {
            0 -> R.style.Colorful
            1 -> R.style.Dark
            2 -> R.style.Black
            else -> themeResId
        }
        setTheme(themeResId)
    }

    // INVISIBLE rather than GONE, so the button keeps its space in the layout.
    private fun setUpgradeButtonVisibility() {
        binding.upgradeButton.visibility = if (!EntitlementsHelper.hasButtonEntitlement) View.VISIBLE else View.INVISIBLE
    }

    private fun setShowDailyForecasts(preferences: SharedPreferences) {
        val show = PreferencesHelper.getBooleanOrSetDefault(preferences, "layout_show_daily_forecasts_key", true)
        binding.dailyForecastsLayout.visibility = if (show) View.VISIBLE else View.GONE
    }

    private fun setShowHourlyForecasts(preferences: SharedPreferences) {
        val show = PreferencesHelper.getBooleanOrSetDefault(preferences, "layout_show_hourly_forecasts_key", true)
        binding.hourlyForecastsLayout.visibility = if (show) View.VISIBLE else View.GONE
    }

    // Hides the radar zoom buttons; setShowRadar shows them again when the radar and the switch
    // button are both on.
    private fun setShowHistory(preferences: SharedPreferences) {
        val show = PreferencesHelper.getBooleanOrSetDefault(preferences, "layout_show_history_key", true)
        binding.historyLayout.visibility = if (show) View.VISIBLE else View.GONE
        binding.zoomInRadarButton.visibility = View.GONE
        binding.zoomOutRadarButton.visibility = View.GONE
        setSplitterPosition(preferences)
    }

    // Shows the small radar and opens a full-size RadarView in a popup on tap. The switch button
    // and zoom buttons are set up from the same preferences, and the splitter is re-applied
    // because pane visibility may have changed.
    private fun setShowRadar(preferences: SharedPreferences) {
        val show = PreferencesHelper.getBooleanOrSetDefault(preferences, "layout_show_radar_key", false)
        if (show) {
            binding.radarView.visibility = View.VISIBLE

            val smallRadarSize = PreferencesHelper.getIntAsStringOrSetDefault(preferences, "radar_size_key", 0)
            initRadarView(binding.radarView, smallRadarSize)
            binding.radarView.setOnClickListener {
                val radarView = RadarView(this, null, true)
                initRadarView(radarView, 0)
                val decorView = window.decorView
                val rootView = decorView.rootView
                PopupHelper.showPopup(rootView, radarView, null, true)
            }
        } else {
            binding.radarView.visibility = View.GONE
        }

        val showSwitchButton = PreferencesHelper.getBooleanOrSetDefault(preferences, "layout_show_switch_button_key", EntitlementsHelper.hasProEntitlement)
        if (showSwitchButton) {
            binding.switchHistoryRadarButton.visibility = View.VISIBLE
            // Writes both keys in one apply, so the listener then runs setShowHistory and
            // setShowRadar and the two panes swap.
            binding.switchHistoryRadarButton.setOnClickListener {
                if (preferences.getBoolean("layout_show_history_key", true)) {
                    preferences.edit().putBoolean("layout_show_history_key", false).putBoolean("layout_show_radar_key", true).apply()
                } else {
                    preferences.edit().putBoolean("layout_show_history_key", true).putBoolean("layout_show_radar_key", false).apply()
                }
            }
        } else {
            binding.switchHistoryRadarButton.visibility = View.GONE
        }

        // The zoom index is computed once, when the buttons are set up. With zoomValues [7, 9, 11]
        // and zoom 9 the index is 1: zoom-in writes 11 and zoom-out writes 7. The write fires
        // radar_zoom_key, which re-runs setShowRadar and rebuilds the listeners from the new
        // value.
        if (show && showSwitchButton) {
            val zoom = PreferencesHelper.getIntAsStringOrSetDefault(preferences, "radar_zoom_key", 9)
            val lastIndex = zoomValues.lastIndex
            val zoomIndex = zoomValues.indexOf(zoom)

            binding.zoomInRadarButton.visibility = View.VISIBLE
            binding.zoomInRadarButton.setOnClickListener {
                if (zoomIndex < lastIndex) {
                    val editor = preferences.edit()
                    editor.putString("radar_zoom_key", zoomValues[zoomIndex + 1].toString()).apply()
                }
            }

            binding.zoomOutRadarButton.visibility = View.VISIBLE
            binding.zoomOutRadarButton.setOnClickListener {
                if (zoomIndex > 0) {
                    val editor = preferences.edit()
                    editor.putString("radar_zoom_key", zoomValues[zoomIndex - 1].toString()).apply()
                }
            }
        } else {
            binding.zoomInRadarButton.visibility = View.GONE
            binding.zoomOutRadarButton.visibility = View.GONE
        }

        setSplitterPosition(preferences)
    }

    // Dispatches on the key to the setter that reads it. Keys that change which data is fetched
    // also persist update-required, so the next updateWeather fetches even inside the refresh
    // period. itemsFactory then receives every key, handled or not.
    override fun onSharedPreferenceChanged(preferences: SharedPreferences?, key: String?) {
        if (preferences == null || key == null) return
        when (key) {
            "radar_zoom_key" -> setShowRadar(preferences)

            "history_distance_key" -> setHistoryDistance(preferences)
            "refresh_frequency_key" -> setRefreshFrequency(preferences)

            "full_screen_key" -> setFullScreen(preferences)
            "screen_always_on_key" -> setScreenAlwaysOn(preferences)
            "scale_layout_key" -> setScaleLayout(preferences)
            "bold_clock_key" -> setBoldClock(preferences)

            "pref_listener_trigger" -> setItemsFactory(preferences)

            "units_temp_key", "pressure_correction_key", "show_temp_decimals_key", "units_wind_key", "units_pressure_key", "show_temp_forecast_decimals_key", "units_precip_key", "units_distance_key" -> unitHelper = UnitHelper(this)

            "temperature_mode_key" -> setTemperatureMode(preferences)
            "hide_equal_temp_key" -> setHideEqualTemp(preferences)
            "show_inside_temp_key" -> setShowInsideTemp(preferences)

            "current_hour_forecast_key" -> setCurrentHourForecast(preferences)
            "current_day_forecast_key" -> setCurrentDayForecast(preferences)
            "relative_graph_times_key" -> setRelativeGraphTimes(preferences)

            "history_type_line_key" -> setHistoryTypeLine(preferences)
            "history_type_bars_key" -> setHistoryTypeBars(preferences)
            "history_line_type_key" -> setHistoryLineType(preferences)

            "forecast_interval_key" -> setForecastInterval(preferences)
            "history_interval_key" -> {
                // Passes the new history interval on and marks a fetch as due.
                setHistoryInterval(preferences)
                persistUpdateRequired(true, preferences)
            }
            "history_values_number_key" -> {
                setHistoryValuesNumber(preferences)
                persistUpdateRequired(true, preferences)
            }
            "future_values_number_key" -> {
                setFutureValuesNumber(preferences)
                persistUpdateRequired(true, preferences)
            }

            "show_seconds_key" -> setShowSeconds(preferences)
            "small_seconds_key" -> setSmallSeconds(preferences)
            "clock_settings_on_tap_key" -> setAlarmSettingsOnTap(preferences)

            "clock_font_scale_key" -> setClockFontScale(preferences)
            "temp_font_scale_key" -> setTempFontScale(preferences)

            "show_battery_percent_key" -> setShowBatteryPercents(preferences)

            "no_updates_at_night2_key" -> setNoUpdatesAtNight(preferences)

            "night_beginning_key", "night_end_key", "dim_screen_at_night_key", "off_screen_at_night_key" -> {
                // Updates the display helper, then disposes of the old screen-off helper and
                // builds a new one only if the feature is now enabled.
                displayHelper.onPreferencesChanged(preferences)
                displayOffHelper?.dispose()
                displayOffHelper = if (DisplayOffHelper.isEnabled(preferences)) DisplayOffHelper(this, preferences) else null
            }

            "layout_show_history_key" -> setShowHistory(preferences)
            "layout_show_radar_key" -> setShowRadar(preferences)
            "layout_show_switch_button_key" -> setShowRadar(preferences)
            "layout_show_hourly_forecasts_key" -> setShowHourlyForecasts(preferences)
            "layout_show_daily_forecasts_key" -> setShowDailyForecasts(preferences)

            "theme_key" -> {
                // Stores the new theme id and then recreates the activity, because a theme only
                // applies to views inflated after setTheme.
                setPreferredTheme(preferences)
                recreate()
            }

            "weather_data_provider_key" -> {
                setDataProviderType(preferences)
                persistUpdateRequired(true, preferences)
            }

            "pref_wu_enabled" -> {
                if (preferences.getBoolean("pref_wu_enabled", false)) {
                    val editor = preferences.edit()
                    editor.putBoolean("pref_netatmo_enabled", false)
                    editor.putBoolean("pref_wfl_enabled", false)
                    if (preferences.getString("weather_data_provider_key", "0") == "19") { // if WeatherFlow selected
                        editor.putString("weather_data_provider_key", "0")
                    }
                    editor.apply()
                }
                setDataProviderType(preferences)
                persistUpdateRequired(true, preferences)
            }
            "pref_netatmo_enabled" -> {
                if (preferences.getBoolean("pref_netatmo_enabled", false)) {
                    val editor = preferences.edit()
                    editor.putBoolean("pref_wu_enabled", false)
                    editor.putBoolean("pref_wfl_enabled", false)
                    if (preferences.getString("weather_data_provider_key", "0") == "19") { // if WeatherFlow selected
                        editor.putString("weather_data_provider_key", "0")
                    }
                    editor.apply()
                }
                setDataProviderType(preferences)
                persistUpdateRequired(true, preferences)
            }
            "pref_wfl_enabled" -> {
                // Turning this source on forces provider 19. Turning it off while 19 is selected
                // moves the provider back to 0.
                if (preferences.getBoolean("pref_wfl_enabled", false)) {
                    val editor = preferences.edit()
                    editor.putBoolean("pref_netatmo_enabled", false)
                    editor.putBoolean("pref_wu_enabled", false)
                    editor.putString("weather_data_provider_key", "19") // WeatherFlow selected
                    editor.apply()
                } else {
                    if (preferences.getString("weather_data_provider_key", "0") == "19") { // if WeatherFlow selected
                        preferences.edit().putString("weather_data_provider_key", "0").apply()
                    }
                }
                setDataProviderType(preferences)
                persistUpdateRequired(true, preferences)
            }
            "reset_history_key" -> {
                // The delete runs on IO under the activity's job, while the toast shows at once
                // without waiting for it to finish.
                launch(Dispatchers.IO + job) {
                    dbHelper.historicalDataDao().deleteAllData()
                }
                persistUpdateRequired(true, preferences)
                Toast.makeText(this, R.string.history_successfully_reset, Toast.LENGTH_LONG).show()
            }
        }

        itemsFactory.onSharedPreferenceChanged(preferences, key)
    }

    // Returns the snackbar so a caller can keep it and dismiss it later.
    private fun showSnackbar(mainTextStringId: Int, actionStringId: Int, listener: View.OnClickListener, duration: Int): Snackbar {
        val snackbar = Snackbar.make(findViewById(android.R.id.content),
                mainTextStringId, duration)
                .setAction(actionStringId, listener).apply {
                    show()
                }
        return snackbar
    }

    // The spinner is cleared before the launched coroutine runs, since Main dispatches it later;
    // updateWeather therefore sees isRefreshing false and shows the please-wait view instead.
    override fun onRefresh() {
        launch {
            updateWeather(true)
        }
        binding.swipeContainer.isRefreshing = false
    }

    private fun startAutoRefresh() {
        startAutoRefreshWeather()
    }

    // Posts only when no runnable with this ID is pending, so calls from onResume and from the
    // runnable itself do not stack up. The delay is five minutes, 300,000 ms.
    private fun startAutoRefreshWeather() {
        if (!backgroundHandler.hasActiveRunnable(updateWeatherRunnableId)) {
            backgroundHandler.postDelayedWithID(updateWeatherRunnableId, updateWeatherRunnable, fiveMinutes)
            Log.d(TAG, "startAutoRefreshWeather called at " + Date())
        }
    }

    // Removes the refresh runnable and any pending hide of the system UI.
    private fun stopAutoRefresh() {
        backgroundHandler.removeCallbacks(updateWeatherRunnable)
        killDelayedHideSystemUi()
        Log.d(TAG, "stopAutoRefresh called at " + Date())
    }

    // Repaints from the cache first, then returns early unless a fetch is forced, flagged as
    // required, or due by age. A successful fetch stores history rows, updates the city, repaints
    // and refreshes widgets. A failed fetch leaves lastUpdateTime and the update flag unchanged,
    // so the next call tries again.
    suspend fun updateWeather(force: Boolean) {
        if (fullScreen) delayedHideSystemUi()
        
        // With no location there is nothing to fetch; only the delayed system-UI hide has been
        // scheduled.
        if (location == null) return

        val now = Date()

        val preferences = PreferenceManager.getDefaultSharedPreferences(this)
        
        val historyDAO = dbHelper.historicalDataDao()

        // Built on each call from the current settings, so changes to the interval, counts or
        // distance take effect on the next update.
        val historicalData = HistoricalDataManager(
                historyDAO, historyValuesNumber, futureValuesNumber, historyInterval,
                location!!, historyDistance
        )

        // Reloads the radar on every call, before the early-return check, so it follows the
        // current position and zoom.
        if (PreferencesHelper.getBooleanOrSetDefault(preferences, "layout_show_radar_key", true)) {
            val zoom = PreferencesHelper.getIntAsStringOrSetDefault(preferences, "radar_zoom_key", 9)
            val smallRadarSize = PreferencesHelper.getIntAsStringOrSetDefault(preferences, "radar_size_key", 0)

            binding.radarView.load(location!!.latitude, location!!.longitude, zoom, language, alpha = 128, smallRadarSize)
        }
        else {
            binding.radarView.stopAnimation()
        }

        // first paint
        if (weatherModel != null) setWeatherData(weatherModel!!, now, historicalData)

        // force or a pending update-required flag bypasses the age check below.
        val needUpdate = force || readUpdateRequired(preferences)

        val netatmoEnabled = netatmoClient.isLoggedIn()
        val wflEnabled = preferences.getBoolean("pref_wfl_enabled", false)
        val wuEnabled = preferences.getBoolean("pref_wu_enabled", false)

        val stationSourceEnabled = netatmoEnabled || wuEnabled || wflEnabled

        val updateTime = lastUpdateTime

        var timeDiff: Long? = null
        if (updateTime != null) timeDiff = now.time - updateTime.time

        Log.d(TAG, "updateWeather called at " + now + ", lastUpdateTime: "
                + updateTime + " (diff: " + timeDiff + "), refreshFrequency: " + (refreshFrequency - 10000) + ", needUpdate: " + needUpdate)

        // With any station source enabled the period shortens to five minutes, whatever
        // refreshFrequency is set to.
        val refreshPeriod = if (stationSourceEnabled) fiveMinutes else refreshFrequency

        // Skips the fetch when it is not needed and the last update is younger than the period
        // less 10 s. With a 30-minute period and a last update 29 min 55 s ago, the age 1,795,000
        // ms is not below 1,790,000 ms, so a timer tick arriving slightly early still fetches.
        if (!needUpdate && updateTime != null && now.time - updateTime.time < refreshPeriod - 10000) return // - 10 sec

        // The please-wait view is shown only when the swipe spinner is not already on screen.
        if (!binding.swipeContainer.isRefreshing)
            binding.pleaseWait.visibility = View.VISIBLE

        // Entitlements are refreshed before the fetch, and the upgrade button is updated to match
        // them.
        EntitlementsHelper.fetchEntitlements(this)
        EntitlementsHelper.ensureValidValues(this)
        setUpgradeButtonVisibility()

        // Captured so that the identity check after the fetch can tell whether setLocation or
        // setCity replaced the location during it.
        val requestedLocation = location
        val helper = WeatherHelper(this, location!!, city?.id, city == null, dateTimeHelper, unitHelper, dbHelper,
            netatmoClient, historicalData)

        try {
            val newWeatherInfo = helper.getWeather(force)
            // A position or city set during the fetch has its own update: this older answer is dropped.
            if (location !== requestedLocation) return
            // An error message from the provider is shown, but the returned model is still stored
            // and painted.
            if (newWeatherInfo.errorMessage != null) Helper.showAlert(this, newWeatherInfo.errorMessage)

            // The flag is cleared only after a successful fetch, so a fetch that fails remains
            // due.
            persistUpdateRequired(false, preferences)

            lastUpdateTime = now
            Log.d(TAG, "updateWeather: set lastUpdateTime: "
                + now + " (" + lastUpdateTime!!.time + ")")

            weatherModel = newWeatherInfo

            // Past values are inserted with future = false. Pro users also get hourly forecasts
            // later than the model's time inserted with future = true, and all hourly forecasts
            // when the model has no time.
            val history = weatherModel!!.historicalForecasts
            if (history != null) historicalData.insertValues(history, location!!.latitude, location!!.longitude, false)
            if (EntitlementsHelper.hasProEntitlement) {
                val time = weatherModel!!.time
                val futureForecasts = if (time != null)
                    weatherModel!!.hourlyForecasts.filter { it.time != null && it.time!!.time > time }
                else
                    weatherModel!!.hourlyForecasts
                historicalData.insertValues(futureForecasts, location!!.latitude, location!!.longitude, true)
            }

            historicalData.insertCurrent(weatherModel!!)
            checkAppVersion()

            // Shows an indefinite hint with a login action while the netatmo client is enabled but
            // its status is not OK, and dismisses any earlier hint once the status is OK.
            if (netatmoClient.enabled && !weatherModel!!.netatmoStatusOk)
            {
                netatmoLoginFailureHint = showSnackbar(R.string.netatmo_login_failed2, R.string.netatmo_login, {
                    netatmoClient.login()
                }, Snackbar.LENGTH_INDEFINITE)
            } else {
                netatmoLoginFailureHint?.dismiss()
                netatmoLoginFailureHint = null
            }
            // Ends the blinking and the accent colour that the failure branch may have set on an
            // earlier call.
            binding.lastUpdate.clearAnimation()
            val colorId = ColorHelper.getColorIdFromAttr(R.attr.colorText, this)
            binding.lastUpdate.setTextColor(resources.getColor(colorId))

            // Resolves the city for the location and model, so a GPS position gets a named city
            // and the icon can switch to fixed.
            val city = CityHelper.updateCity(this, city, location!!, weatherModel!!)

            setCity(city)
            setWeatherData(weatherModel!!, now, historicalData)

            setPoweredByText(preferences)

            WidgetHelper.updateAllWidgets(this)

            PromoHelper.askForProIfAppropriate(this)

        } catch (e: Exception) {
            val alpha = AlphaAnimation(0f, 1f)
            alpha.duration = 500 //You can manage the blinking time with this parameter
            alpha.startOffset = 100
            alpha.repeatMode = Animation.REVERSE
            alpha.repeatCount = Animation.INFINITE
            val colorId = ColorHelper.getColorIdFromAttr(R.attr.colorTextAccent, this)
            binding.lastUpdate.setTextColor(resources.getColor(colorId))
            binding.lastUpdate.startAnimation(alpha)
            Toast.makeText(this, R.string.backend_failure, Toast.LENGTH_LONG).show()
            Log.e(TAG, "Error in updateWeather", e)
        } finally {
            // Also runs on the early return after a superseded fetch, so the please-wait view
            // cannot stay visible.
            binding.pleaseWait.visibility = View.GONE
        }

        // Reached after a success or a caught failure, but not after the early return for a
        // superseded fetch.
        withContext(Dispatchers.IO + job) {
            updateWeatherBackground(this@MainActivity, now)
        }
    }

    // Needs lastUpdateTime to be non-null. That holds because weatherModel is only set together
    // with lastUpdateTime, whether by a fetch or by restoring the bundle. Each call builds new
    // adapters for both lists, updates the items, and redraws the graph.
    private fun setWeatherData(weatherInfo: WeatherInfo, now: Date, historicalDataManager: HistoricalDataManager) {
        val temp = weatherInfo.temp
        val tempIn = weatherInfo.tempIn
        val apparentTemp = weatherInfo.apparentTemp
        val description = weatherInfo.description
        val pressure = weatherInfo.pressure

        binding.weatherDetail.text = Helper.capitalizeFirstLetter(description)

        binding.temperatureResult.unitHelper = unitHelper
        if (temp != null) {
            binding.temperatureResult.realTemperature = temp.toFloat()
        }
        // When inside temperature is enabled and available it takes the second temperature slot;
        // otherwise the apparent temperature goes there.
        if (showInsideTemp && (tempIn != null)) {
            binding.temperatureResult.apparentTemperature = tempIn.toFloat()
        } else {
            if (apparentTemp != null) {
                binding.temperatureResult.apparentTemperature = apparentTemp.toFloat()
            }
        }
        binding.temperatureResult.hideEqual = hideEqualTemp

        // Day or night is taken for the current moment at the location and picks the icon variant.
        val isDay = SunriseSunset.isDay(location!!.latitude, location!!.longitude)
        val drawable = WeatherDrawable.getDrawable(this, isDay, weatherInfo)
        binding.weatherIcon.setImageDrawable(drawable)

        // Pro users get the list filtered by interval and the current-hour setting; others get the
        // provider's hourly list unfiltered.
        val hourlyForecasts = if (EntitlementsHelper.hasProEntitlement) {
            ForecastHelper.getFilteredHourlyForecasts(weatherInfo.hourlyForecasts, now, locale, forecastInterval, currentHourForecast)
        } else
            weatherInfo.hourlyForecasts

        val hourlyList = ArrayList<WeatherObject>()
        for (forecast in hourlyForecasts) {
            // A forecast without a time is dropped, as the filtered list drops it.
            val time = forecast.time ?: continue
            // When the provider gave no pressure tendency, it is derived from the first forecast
            // after now and written into weatherInfo, so the cached model keeps it.
            if (weatherInfo.pressureTendencyCode == null && time.after(now)) {
                weatherInfo.pressureTendencyCode = PressureTendencyHelper.getCodeFromPressure(pressure, forecast.pressure)
            }

            hourlyList.add(createHourlyWeatherObject(time, forecast))
        }
        val weatherHourlyAdapter = HourlyForecastRecyclerViewAdapter(this, hourlyList)
        binding.weatherHourlyList.adapter = weatherHourlyAdapter

        itemsFactory.setValues(weatherInfo, LatLng(location!!.latitude, location!!.longitude))

        // With currentDayForecast off, any forecast dated today is dropped, while forecasts
        // without a time pass the filter here and are skipped in the loop below.
        val dailyForecasts = when (currentDayForecast) {
            true -> weatherInfo.dailyForecasts
            false -> weatherInfo.dailyForecasts.filter {
                !(it.time != null && dateTimeHelper.isSameDay(it.time!!, now))
            }
        }

        val dailyList = ArrayList<WeatherObject>()
        for (forecast in dailyForecasts) {
            dailyList.add(createDailyWeatherObject(forecast.time ?: continue, forecast))
        }
        val weatherDailyAdapter = DailyForecastRecyclerViewAdapter(this, dailyList)
        binding.weatherDailyList.adapter = weatherDailyAdapter

        binding.textClock.moonPhase = weatherInfo.moonPhase

        val timeFormatted = dateTimeHelper.getTimeStringWithMinutesEvtlWithDate(lastUpdateTime!!)
        binding.lastUpdate.text = String.format(getString(R.string.last_update), timeFormatted)

        // The current reading goes into the manager before the graph is built, so the graph
        // includes it.
        historicalDataManager.injectCurrent(weatherInfo)

        Log.d(TAG, "Updating graph")
        GraphHelper(binding.graph, this,
                unitHelper, dateTimeHelper, historicalDataManager, historyValuesNumber, futureValuesNumber,
                relativeGraphTimes, historyTypeLine, historyTypeBars, historyLineType
            ).updateGraph()
    }

    // Compares the server-reported version with a fixed number and, when it is greater, offers a
    // link to the app's store page.
    private fun checkAppVersion() {
        if (weatherModel!!.version != null && (weatherModel!!.version ?: 0) > 244) {
            showSnackbar(R.string.app_out_of_date, R.string.update, {
                MarketHelper.startMarket(this, BuildConfig.APPLICATION_ID)
            }, Snackbar.LENGTH_LONG)
        }
    }

    private fun createDailyWeatherObject(time: Date, forecast: Forecast): WeatherObject {
        return WeatherObject(time, forecast, true, temperatureViewMode)
    }

    // Day or night is computed for each forecast's own time, so that night hours get night icons.
    private fun createHourlyWeatherObject(time: Date, forecast: Forecast): WeatherObject {
        val isDay = SunriseSunset.isDay(time, location!!.latitude, location!!.longitude)
        return WeatherObject(time, forecast, isDay, temperatureViewMode)
    }

    // Regaining focus schedules the hide again, since dialogs and popups can bring the bars back;
    // losing focus cancels a pending hide.
    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)

        if (hasFocus) {
            if (fullScreen) delayedHideSystemUi()
        } else {
            killDelayedHideSystemUi()
        }
    }

    // Removes any earlier post first, so a burst of calls hides the UI only once, 3000 ms after
    // the last call.
    private fun delayedHideSystemUi() {
        killDelayedHideSystemUi()
        backgroundHandler.postDelayed(hideSystemUiRunnable, 3000)
    }

    private fun killDelayedHideSystemUi() {
        backgroundHandler.removeCallbacks(hideSystemUiRunnable)
    }

    // With scaleLayout the bars hide in sticky immersive mode without the LAYOUT flags, so content
    // resizes into the freed space. Without it the LAYOUT flags keep the content laid out as if
    // the bars were there, and plain immersive mode is used.
    private fun hideSystemUI() {
        val decorView = window.decorView
        decorView.systemUiVisibility =
                if (scaleLayout) (View.SYSTEM_UI_FLAG_HIDE_NAVIGATION or View.SYSTEM_UI_FLAG_FULLSCREEN or
                                    View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY)
                else (View.SYSTEM_UI_FLAG_LAYOUT_STABLE or View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION or
                    View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION or
                    View.SYSTEM_UI_FLAG_FULLSCREEN or View.SYSTEM_UI_FLAG_IMMERSIVE)
    }

    private fun showSystemUI() {
        val decorView = window.decorView
        decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_VISIBLE
    }

    // Passes the position as "%1.4f; %1.4f" in the current locale (for example 48.1234; 11.5678)
    // and the theme id, so the settings screen matches the theme.
    fun onClickSettings(view: View?) {
        val intent = Intent(this, SettingsActivity::class.java)
        if (location != null) {
            intent.putExtra("position", String.format(locale, "%1.4f; %1.4f", location!!.latitude, location!!.longitude))
        }
        intent.putExtra("themeResId", themeResId)
        startActivity(intent)
    }
    
    fun onClickUpgrade(view: View?) {
        // Opens UpgradeActivity when billing is supported and BuyProActivity otherwise.
        val intent = Intent(this, if (BillingHelper.isBillingSupported()) UpgradeActivity::class.java else BuyProActivity::class.java)
        intent.putExtra("themeResId", themeResId)
        startActivity(intent)
    }

    // Does nothing while no provider link is set. When no app can handle the link, an alert naming
    // the link is shown instead.
    fun onClickDataProvider(view: View?) {
        if (poweredByLink == null) {
            return
        }

        val i = Intent(Intent.ACTION_VIEW, Uri.parse(poweredByLink))
        try {
            startActivity(i)
        } catch (ex: ActivityNotFoundException) {
            Helper.showAlert(this,
                    String.format(getString(R.string.alert_cannot_open_url), poweredByLink))
        }
    }

    fun onClickClockSettings(view: View?) {
        // Taps on the clock open the alarm list only when the clock-settings preference is on.
        if (!isAlarmSettingsOnTap) {
            return
        }
        val i = Intent(AlarmClock.ACTION_SHOW_ALARMS)
        try {
            startActivity(i)
        } catch (ex: ActivityNotFoundException) {
            Helper.showAlert(this, R.string.alert_cannot_open_alarm_settings)
        }
    }

    // Needs a fetched or restored model, and uses the tapped view as the popup anchor.
    fun onButtonShowPopupWindowClick(view: View?) {
        if (weatherModel == null) {
            return
        }
        val detailsView = DetailsViewMain(this)
        detailsView.setData(weatherModel!!, this)
        PopupHelper.showPopup(view!!, detailsView, null)
    }
    
    fun onClickEditWeatherItems(view: View) {
        val intent = Intent(this, LayoutEditorActivity::class.java)

        intent.putExtra("themeResId", themeResId)

        startActivity(intent)
    }

    // Steps the line type to the next valid one and stores it. Saving fires the preference
    // listener, and the non-forced update repaints from the cache, fetching only if due.
    fun nextGraphLine(view: View) {
        val preferences = PreferenceManager.getDefaultSharedPreferences(this)
        historyTypeLine = getNextHistoryType(historyTypeLine, preferences)
        preferences.edit().putString("history_type_line_key", historyTypeLine.value.toString()).apply()
        launch { updateWeather(false) }
    }

    fun nextGraphBars(view: View) {
        val preferences = PreferenceManager.getDefaultSharedPreferences(this)
        historyTypeBars = getNextHistoryType(historyTypeBars, preferences)
        preferences.edit().putString("history_type_bars_key", historyTypeBars.value.toString()).apply()
        launch { updateWeather(false) }
    }
    
    // Wraps from the largest value back to the smallest, so stepping past maxValue starts again at
    // minValue.
    private fun getNextHistoryTypeValue (type: HistoryType) : HistoryType {
        return HistoryType.fromInt(if (type.value >= HistoryType.maxValue) HistoryType.minValue else type.value + 1)
    }
    
    // Steps until it finds a valid type or comes back to the start. If no other type is valid, the
    // current type is returned unchanged.
    private fun getNextHistoryType(historyType: HistoryType, preferences: SharedPreferences): HistoryType {
        val validHistoryTypes = GraphHelper.getValidHistoryTypes(preferences)

        var nextType = getNextHistoryTypeValue (historyType)
        while (nextType != historyType && !validHistoryTypes.contains(nextType)) {
            nextType = getNextHistoryTypeValue (nextType)
        }

        return nextType
    }

    companion object {
        private val TAG = "MainActivity"

        /**
         * setLocation ignores a new position that lies closer than this to the current location.
         */
        private const val MIN_DISTANCE = 500.0f // meters

        private const val BUNDLE_KEY_IS_GPS_FIXED = "isGpsFixed"
        const val BUNDLE_KEY_IS_UPDATE_REQUIRED = "isUpdateRequired"
        private const val BUNDLE_KEY_WEATHER_MODEL = "weatherModel"
        private const val BUNDLE_KEY_LAST_UPDATE_TIME = "lastUpdateTime"
        
        /**
         * Matches the result from the place picker in onActivityResult.
         */
        private const val PLACE_AUTOCOMPLETE_REQUEST = 203
        const val REFRESH_MINUTES_PREMIUM = 15
        const val REFRESH_MINUTES_STANDARD = 30

        /**
         * 5 × 60 × 1000 = 300,000 ms; it is both the delay of the refresh loop and the refresh
         * period when a station source is enabled.
         */
        private const val fiveMinutes = (5 * 60 * 1000).toLong()
        /**
         * The ID under which the refresh runnable is posted, so that hasActiveRunnable can find
         * it.
         */
        private const val updateWeatherRunnableId = 974356
    }

}
