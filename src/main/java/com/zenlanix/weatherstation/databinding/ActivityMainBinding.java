/*
 * Binds the views of activity_main for MainActivity: inflate reads the layout, and bind looks up
 * each required view by id under the root and builds the binding once all are found. The first id
 * that finds nothing ends the lookups, and its resource name goes into a NullPointerException, so
 * later missing views are not reported. The root itself is the SwipeRefreshLayout and is handed
 * out both as getRoot() and as swipeContainer.
 */
package com.zenlanix.weatherstation.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.github.mikephil.charting.charts.CombinedChart;
import com.zenlanix.weatherstation.clock.ClockView;
import com.zenlanix.weatherstation.map.RadarView;
import com.zenlanix.weatherstation.temperature.TemperatureViewMain;
import com.zenlanix.weatherstation.R;

/**
 * The views of activity_main that MainActivity uses. The root is the swipe container itself.
 */
public final class ActivityMainBinding implements ViewBinding {
    /**
     * The same object as swipeContainer.
     */
    @NonNull
    private final SwipeRefreshLayout rootView;

    /**
     * Each public field holds the view under the id whose name it takes in camel case, such as
     * batteryPercent from R.id.battery_percent; all are non-null once bind returns.
     */
    @NonNull
    public final ImageView battery;

    @NonNull
    public final TextView batteryPercent;

    @NonNull
    public final TextView cityCountry;

    @NonNull
    public final LinearLayout dailyForecastsLayout;

    @NonNull
    public final ImageButton gpsButton;

    /**
     * A CombinedChart from the MPAndroidChart library, so the layout must use that class under
     * R.id.graph.
     */
    @NonNull
    public final CombinedChart graph;

    @NonNull
    public final LinearLayout historyLayout;

    @NonNull
    public final LinearLayout hourlyForecastsLayout;

    @NonNull
    public final TextView lastUpdate;

    @NonNull
    public final ProgressBar pleaseWait;

    @NonNull
    public final TextView poweredBy;

    @NonNull
    public final RadarView radarView;

    /**
     * Not looked up by id: it is the root view, cast once more.
     */
    @NonNull
    public final SwipeRefreshLayout swipeContainer;

    @NonNull
    public final ImageButton switchHistoryRadarButton;

    @NonNull
    public final TemperatureViewMain temperatureResult;

    /**
     * The view under R.id.textClock must be a ClockView, the app's own class.
     */
    @NonNull
    public final ClockView textClock;

    @NonNull
    public final ImageButton upgradeButton;

    @NonNull
    public final RecyclerView weatherDailyList;

    @NonNull
    public final TextView weatherDetail;

    @NonNull
    public final RecyclerView weatherHourlyList;

    @NonNull
    public final ImageView weatherIcon;

    @NonNull
    public final ImageButton zoomInRadarButton;

    @NonNull
    public final ImageButton zoomOutRadarButton;

    /**
     * Private: instances come only from bind, after every lookup has succeeded.
     */
    private ActivityMainBinding(@NonNull SwipeRefreshLayout rootView, @NonNull ImageView battery,
            @NonNull TextView batteryPercent, @NonNull TextView cityCountry,
            @NonNull LinearLayout dailyForecastsLayout, @NonNull ImageButton gpsButton,
            @NonNull CombinedChart graph, @NonNull LinearLayout historyLayout,
            @NonNull LinearLayout hourlyForecastsLayout, @NonNull TextView lastUpdate,
            @NonNull ProgressBar pleaseWait, @NonNull TextView poweredBy,
            @NonNull RadarView radarView, @NonNull SwipeRefreshLayout swipeContainer,
            @NonNull ImageButton switchHistoryRadarButton,
            @NonNull TemperatureViewMain temperatureResult, @NonNull ClockView textClock,
            @NonNull ImageButton upgradeButton, @NonNull RecyclerView weatherDailyList,
            @NonNull TextView weatherDetail, @NonNull RecyclerView weatherHourlyList,
            @NonNull ImageView weatherIcon, @NonNull ImageButton zoomInRadarButton,
            @NonNull ImageButton zoomOutRadarButton) {
        // Fields are assigned exactly as passed; the constructor checks nothing, and all checks
        // happen in bind.
        this.rootView = rootView;
        this.battery = battery;
        this.batteryPercent = batteryPercent;
        this.cityCountry = cityCountry;
        this.dailyForecastsLayout = dailyForecastsLayout;
        this.gpsButton = gpsButton;
        this.graph = graph;
        this.historyLayout = historyLayout;
        this.hourlyForecastsLayout = hourlyForecastsLayout;
        this.lastUpdate = lastUpdate;
        this.pleaseWait = pleaseWait;
        this.poweredBy = poweredBy;
        this.radarView = radarView;
        this.swipeContainer = swipeContainer;
        this.switchHistoryRadarButton = switchHistoryRadarButton;
        this.temperatureResult = temperatureResult;
        this.textClock = textClock;
        this.upgradeButton = upgradeButton;
        this.weatherDailyList = weatherDailyList;
        this.weatherDetail = weatherDetail;
        this.weatherHourlyList = weatherHourlyList;
        this.weatherIcon = weatherIcon;
        this.zoomInRadarButton = zoomInRadarButton;
        this.zoomOutRadarButton = zoomOutRadarButton;
    }

    /**
     * Narrows the ViewBinding return type to SwipeRefreshLayout, so callers can use the swipe
     * features without a cast.
     */
    @Override
    @NonNull
    public SwipeRefreshLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static ActivityMainBinding inflate(@NonNull LayoutInflater inflater) {
        // Without a parent, the root's layout params from the XML are ignored and nothing is
        // attached.
        return inflate(inflater, null, false);
    }

    @NonNull
    public static ActivityMainBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent, boolean attachToParent) {
        // attachToRoot is false so that the inflated root is returned and bound; it is added to
        // the parent afterwards only when asked.
        View root = inflater.inflate(R.layout.activity_main, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static ActivityMainBinding bind(@NonNull View rootView) {
        int id;
        // The labeled block lets each failed lookup break out with id set to the failing id;
        // reaching the end of the block means all were found.
        missingId: {
            // ViewBindings.findChildViewById searches the root's children and their descendants,
            // not the root itself; a view of a different class under an id throws
            // ClassCastException on the assignment.
            id = R.id.battery;
            ImageView battery = ViewBindings.findChildViewById(rootView, id);
            if (battery == null) {
                break missingId;
            }

            // Each step follows the same pattern: set id, look up, break on null. A new required
            // view needs a step here, a constructor parameter and a field.
            id = R.id.battery_percent;
            TextView batteryPercent = ViewBindings.findChildViewById(rootView, id);
            if (batteryPercent == null) {
                break missingId;
            }

            id = R.id.city_country;
            TextView cityCountry = ViewBindings.findChildViewById(rootView, id);
            if (cityCountry == null) {
                break missingId;
            }

            id = R.id.daily_forecasts_layout;
            LinearLayout dailyForecastsLayout = ViewBindings.findChildViewById(rootView, id);
            if (dailyForecastsLayout == null) {
                break missingId;
            }

            id = R.id.gps_button;
            ImageButton gpsButton = ViewBindings.findChildViewById(rootView, id);
            if (gpsButton == null) {
                break missingId;
            }

            id = R.id.graph;
            CombinedChart graph = ViewBindings.findChildViewById(rootView, id);
            if (graph == null) {
                break missingId;
            }

            id = R.id.history_layout;
            LinearLayout historyLayout = ViewBindings.findChildViewById(rootView, id);
            if (historyLayout == null) {
                break missingId;
            }

            id = R.id.hourly_forecasts_layout;
            LinearLayout hourlyForecastsLayout = ViewBindings.findChildViewById(rootView, id);
            if (hourlyForecastsLayout == null) {
                break missingId;
            }

            // lastUpdate, like batteryPercent and cityCountry, is a TextView, so any TextView
            // subclass under the id also passes.
            id = R.id.last_update;
            TextView lastUpdate = ViewBindings.findChildViewById(rootView, id);
            if (lastUpdate == null) {
                break missingId;
            }

            id = R.id.please_wait;
            ProgressBar pleaseWait = ViewBindings.findChildViewById(rootView, id);
            if (pleaseWait == null) {
                break missingId;
            }

            id = R.id.powered_by;
            TextView poweredBy = ViewBindings.findChildViewById(rootView, id);
            if (poweredBy == null) {
                break missingId;
            }

            // RadarView, and below it TemperatureViewMain and ClockView, are the app's own view
            // classes; the layout must use exactly these classes, or their subclasses, under their
            // ids.
            id = R.id.radar_view;
            RadarView radarView = ViewBindings.findChildViewById(rootView, id);
            if (radarView == null) {
                break missingId;
            }

            id = R.id.switch_history_radar_button;
            ImageButton switchHistoryRadarButton = ViewBindings.findChildViewById(rootView, id);
            if (switchHistoryRadarButton == null) {
                break missingId;
            }

            id = R.id.temperature_result;
            TemperatureViewMain temperatureResult = ViewBindings.findChildViewById(rootView, id);
            if (temperatureResult == null) {
                break missingId;
            }

            id = R.id.textClock;
            ClockView textClock = ViewBindings.findChildViewById(rootView, id);
            if (textClock == null) {
                break missingId;
            }

            id = R.id.upgrade_button;
            ImageButton upgradeButton = ViewBindings.findChildViewById(rootView, id);
            if (upgradeButton == null) {
                break missingId;
            }

            // Both forecast lists are RecyclerViews; the forecast adapters set their own layout
            // managers when attached.
            id = R.id.weather_daily_list;
            RecyclerView weatherDailyList = ViewBindings.findChildViewById(rootView, id);
            if (weatherDailyList == null) {
                break missingId;
            }

            id = R.id.weather_detail;
            TextView weatherDetail = ViewBindings.findChildViewById(rootView, id);
            if (weatherDetail == null) {
                break missingId;
            }

            id = R.id.weather_hourly_list;
            RecyclerView weatherHourlyList = ViewBindings.findChildViewById(rootView, id);
            if (weatherHourlyList == null) {
                break missingId;
            }

            id = R.id.weather_icon;
            ImageView weatherIcon = ViewBindings.findChildViewById(rootView, id);
            if (weatherIcon == null) {
                break missingId;
            }

            // The zoom pair is the last lookup, so when every id is present control leaves the
            // block by the return below.
            id = R.id.zoom_in_radar_button;
            ImageButton zoomInRadarButton = ViewBindings.findChildViewById(rootView, id);
            if (zoomInRadarButton == null) {
                break missingId;
            }

            id = R.id.zoom_out_radar_button;
            ImageButton zoomOutRadarButton = ViewBindings.findChildViewById(rootView, id);
            if (zoomOutRadarButton == null) {
                break missingId;
            }

            // The root doubles as swipeContainer; if the layout root is not a SwipeRefreshLayout,
            // this cast throws ClassCastException before any binding exists.
            SwipeRefreshLayout swipeContainer = (SwipeRefreshLayout) rootView;
            // The root is cast again for rootView, so getRoot() and swipeContainer are one object.
            return new ActivityMainBinding((SwipeRefreshLayout) rootView, battery, batteryPercent,
                    cityCountry, dailyForecastsLayout, gpsButton, graph, historyLayout,
                    hourlyForecastsLayout, lastUpdate, pleaseWait, poweredBy, radarView,
                    swipeContainer, switchHistoryRadarButton, temperatureResult, textClock,
                    upgradeButton, weatherDailyList, weatherDetail, weatherHourlyList, weatherIcon,
                    zoomInRadarButton, zoomOutRadarButton);
        }
        // Only reached by a break; getResourceName turns the failing id into its full name for the
        // message, for example one ending in id/battery when the battery view is missing.
        String missingId = rootView.getResources().getResourceName(id);
        // Throwing here instead of returning null means callers never get a half-filled binding.
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
