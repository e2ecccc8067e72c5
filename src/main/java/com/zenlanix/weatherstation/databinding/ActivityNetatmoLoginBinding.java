/*
 * Wraps the views of the activity_netatmo_login layout in one object so callers can reach each
 * widget through a typed field instead of looking it up by id themselves. Both inflate methods
 * build the view tree and hand its root to bind. bind finds the seventeen required child views one
 * by one under that root and fails fast if any is absent. Only after every lookup succeeds does
 * bind call the private constructor, so a returned binding always holds a full set of non-null
 * views.
 */
package com.zenlanix.weatherstation.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.zenlanix.weatherstation.R;

public final class ActivityNetatmoLoginBinding implements ViewBinding {
    /**
     * Kept private and reached through getRoot, which returns it typed as FrameLayout rather than
     * the plain View that ViewBinding declares.
     */
    @NonNull
    private final FrameLayout rootView;

    @NonNull
    public final Spinner indoorNamesDropDown;

    @NonNull
    public final Button netatmoCancelBtn;

    @NonNull
    public final CheckBox netatmoEnabled;

    @NonNull
    public final TextView netatmoIndoorName;

    @NonNull
    public final Button netatmoLoginBtn;

    @NonNull
    public final TextView netatmoLoginState;

    @NonNull
    public final Button netatmoOkBtn;

    @NonNull
    public final TextView netatmoOutdoorName;

    @NonNull
    public final ProgressBar netatmoPleaseWait;

    @NonNull
    public final TextView netatmoRainName;

    @NonNull
    public final LinearLayout netatmoStationDataLayout;

    @NonNull
    public final TextView netatmoStationName;

    @NonNull
    public final TextView netatmoWindName;

    @NonNull
    public final Spinner outdoorNamesDropDown;

    @NonNull
    public final Spinner rainNamesDropDown;

    @NonNull
    public final Spinner stationNamesDropDown;

    @NonNull
    public final Spinner windNamesDropDown;

    private ActivityNetatmoLoginBinding(@NonNull FrameLayout rootView,
            @NonNull Spinner indoorNamesDropDown, @NonNull Button netatmoCancelBtn,
            @NonNull CheckBox netatmoEnabled, @NonNull TextView netatmoIndoorName,
            @NonNull Button netatmoLoginBtn, @NonNull TextView netatmoLoginState,
            @NonNull Button netatmoOkBtn, @NonNull TextView netatmoOutdoorName,
            @NonNull ProgressBar netatmoPleaseWait, @NonNull TextView netatmoRainName,
            @NonNull LinearLayout netatmoStationDataLayout, @NonNull TextView netatmoStationName,
            @NonNull TextView netatmoWindName, @NonNull Spinner outdoorNamesDropDown,
            @NonNull Spinner rainNamesDropDown, @NonNull Spinner stationNamesDropDown,
            @NonNull Spinner windNamesDropDown) {
        this.rootView = rootView;
        this.indoorNamesDropDown = indoorNamesDropDown;
        this.netatmoCancelBtn = netatmoCancelBtn;
        this.netatmoEnabled = netatmoEnabled;
        this.netatmoIndoorName = netatmoIndoorName;
        this.netatmoLoginBtn = netatmoLoginBtn;
        this.netatmoLoginState = netatmoLoginState;
        this.netatmoOkBtn = netatmoOkBtn;
        this.netatmoOutdoorName = netatmoOutdoorName;
        this.netatmoPleaseWait = netatmoPleaseWait;
        this.netatmoRainName = netatmoRainName;
        this.netatmoStationDataLayout = netatmoStationDataLayout;
        this.netatmoStationName = netatmoStationName;
        this.netatmoWindName = netatmoWindName;
        this.outdoorNamesDropDown = outdoorNamesDropDown;
        this.rainNamesDropDown = rainNamesDropDown;
        this.stationNamesDropDown = stationNamesDropDown;
        this.windNamesDropDown = windNamesDropDown;
    }

    /**
     * Narrows the ViewBinding return type, so a caller can pass the result straight to
     * setContentView or treat it as a FrameLayout without a cast.
     */
    @Override
    @NonNull
    public FrameLayout getRoot() {
        return rootView;
    }

    /**
     * Passes no parent, so the root's layout params are not resolved against any container and the
     * view comes back unattached.
     */
    @NonNull
    public static ActivityNetatmoLoginBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    @NonNull
    public static ActivityNetatmoLoginBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent, boolean attachToParent) {
        // attachToRoot is always false here: with true, LayoutInflater would return the parent
        // rather than the inflated root, and bind needs the layout's own root view.
        View root = inflater.inflate(R.layout.activity_netatmo_login, parent, false);
        // Attaching is done by hand after inflation; a true flag with a null parent has nothing to
        // add the view to and fails on this call.
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static ActivityNetatmoLoginBinding bind(@NonNull View rootView) {
        // Declared outside the labeled block so that after a break the error path below can still
        // read which id was being looked up last.
        int id;
        // Any break out of this block skips the return and lands on the exception below; reaching
        // the end of the block means every view was found.
        missingId: {
            // The lookups run in this fixed order, and only the first missing view is reported.
            // For example, if both netatmo_ok_btn and wind_names_drop_down were absent, the steps
            // through netatmo_login_state would succeed, id would hold R.id.netatmo_ok_btn at the
            // break, and only that name would appear in the message.
            id = R.id.indoor_names_drop_down;
            Spinner indoorNamesDropDown = ViewBindings.findChildViewById(rootView, id);
            if (indoorNamesDropDown == null) {
                break missingId;
            }

            id = R.id.netatmo_cancel_btn;
            Button netatmoCancelBtn = ViewBindings.findChildViewById(rootView, id);
            if (netatmoCancelBtn == null) {
                break missingId;
            }

            id = R.id.netatmo_enabled;
            CheckBox netatmoEnabled = ViewBindings.findChildViewById(rootView, id);
            if (netatmoEnabled == null) {
                break missingId;
            }

            id = R.id.netatmo_indoor_name;
            TextView netatmoIndoorName = ViewBindings.findChildViewById(rootView, id);
            if (netatmoIndoorName == null) {
                break missingId;
            }

            id = R.id.netatmo_login_btn;
            Button netatmoLoginBtn = ViewBindings.findChildViewById(rootView, id);
            if (netatmoLoginBtn == null) {
                break missingId;
            }

            id = R.id.netatmo_login_state;
            TextView netatmoLoginState = ViewBindings.findChildViewById(rootView, id);
            if (netatmoLoginState == null) {
                break missingId;
            }

            id = R.id.netatmo_ok_btn;
            Button netatmoOkBtn = ViewBindings.findChildViewById(rootView, id);
            if (netatmoOkBtn == null) {
                break missingId;
            }

            id = R.id.netatmo_outdoor_name;
            TextView netatmoOutdoorName = ViewBindings.findChildViewById(rootView, id);
            if (netatmoOutdoorName == null) {
                break missingId;
            }

            id = R.id.netatmo_please_wait;
            ProgressBar netatmoPleaseWait = ViewBindings.findChildViewById(rootView, id);
            if (netatmoPleaseWait == null) {
                break missingId;
            }

            id = R.id.netatmo_rain_name;
            TextView netatmoRainName = ViewBindings.findChildViewById(rootView, id);
            if (netatmoRainName == null) {
                break missingId;
            }

            id = R.id.netatmo_station_data_layout;
            LinearLayout netatmoStationDataLayout = ViewBindings.findChildViewById(rootView, id);
            if (netatmoStationDataLayout == null) {
                break missingId;
            }

            id = R.id.netatmo_station_name;
            TextView netatmoStationName = ViewBindings.findChildViewById(rootView, id);
            if (netatmoStationName == null) {
                break missingId;
            }

            id = R.id.netatmo_wind_name;
            TextView netatmoWindName = ViewBindings.findChildViewById(rootView, id);
            if (netatmoWindName == null) {
                break missingId;
            }

            id = R.id.outdoor_names_drop_down;
            Spinner outdoorNamesDropDown = ViewBindings.findChildViewById(rootView, id);
            if (outdoorNamesDropDown == null) {
                break missingId;
            }

            id = R.id.rain_names_drop_down;
            Spinner rainNamesDropDown = ViewBindings.findChildViewById(rootView, id);
            if (rainNamesDropDown == null) {
                break missingId;
            }

            id = R.id.station_names_drop_down;
            Spinner stationNamesDropDown = ViewBindings.findChildViewById(rootView, id);
            if (stationNamesDropDown == null) {
                break missingId;
            }

            id = R.id.wind_names_drop_down;
            Spinner windNamesDropDown = ViewBindings.findChildViewById(rootView, id);
            if (windNamesDropDown == null) {
                break missingId;
            }

            // The cast assumes the layout's root is a FrameLayout; any other root type throws
            // ClassCastException here, even when every child view was found.
            return new ActivityNetatmoLoginBinding((FrameLayout) rootView, indoorNamesDropDown,
                    netatmoCancelBtn, netatmoEnabled, netatmoIndoorName, netatmoLoginBtn,
                    netatmoLoginState, netatmoOkBtn, netatmoOutdoorName, netatmoPleaseWait,
                    netatmoRainName, netatmoStationDataLayout, netatmoStationName, netatmoWindName,
                    outdoorNamesDropDown, rainNamesDropDown, stationNamesDropDown,
                    windNamesDropDown);
        }
        // Turns the numeric id into its full resource name, of the form package:id/entry, so the
        // message shows which view is missing instead of a bare integer.
        String missingId = rootView.getResources().getResourceName(id);
        // A missing view is reported as an unchecked NullPointerException rather than a null
        // field, so a layout that lacks any required id can never yield a binding.
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
