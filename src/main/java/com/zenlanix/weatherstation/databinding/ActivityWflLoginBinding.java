/*
 * Binds the activity_wfl_login layout, rooted in a ScrollView, to typed fields for its six
 * required child views. The inflate overloads build the tree and pass its root to bind. bind looks
 * each id up under that root in a fixed order and throws, naming the id, at the first view it
 * cannot find. Only when all six are present does it call the private constructor, so a returned
 * binding never holds a null field.
 */
package com.zenlanix.weatherstation.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.zenlanix.weatherstation.R;

public final class ActivityWflLoginBinding implements ViewBinding {
    @NonNull
    private final ScrollView rootView;

    @NonNull
    public final Spinner stationNamesDropDown;

    @NonNull
    public final EditText wflApikey;

    @NonNull
    public final CheckBox wflEnabled;

    @NonNull
    public final Button wflOkBtn;

    @NonNull
    public final Button wflTestBtn;

    @NonNull
    public final TextView wflTestState;

    /**
     * Called only from bind, after every argument has passed a null check.
     */
    private ActivityWflLoginBinding(@NonNull ScrollView rootView,
            @NonNull Spinner stationNamesDropDown, @NonNull EditText wflApikey,
            @NonNull CheckBox wflEnabled, @NonNull Button wflOkBtn, @NonNull Button wflTestBtn,
            @NonNull TextView wflTestState) {
        this.rootView = rootView;
        this.stationNamesDropDown = stationNamesDropDown;
        this.wflApikey = wflApikey;
        this.wflEnabled = wflEnabled;
        this.wflOkBtn = wflOkBtn;
        this.wflTestBtn = wflTestBtn;
        this.wflTestState = wflTestState;
    }

    /**
     * Returns the root typed as ScrollView, narrowing the ViewBinding return type.
     */
    @Override
    @NonNull
    public ScrollView getRoot() {
        return rootView;
    }

    @NonNull
    public static ActivityWflLoginBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    @NonNull
    public static ActivityWflLoginBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent, boolean attachToParent) {
        // attachToRoot is always false so that bind receives the layout's own root; with true,
        // LayoutInflater would return the parent.
        View root = inflater.inflate(R.layout.activity_wfl_login, parent, false);
        // When attaching, parent has to be non-null because it is used directly.
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static ActivityWflLoginBinding bind(@NonNull View rootView) {
        // Holds the id being looked up, so after a break it identifies the missing view.
        int id;
        missingId: {
            // Only the first missing view in this order is reported: if wfl_apikey and
            // wfl_test_state were both absent, the break would come at wfl_apikey, with
            // stationNamesDropDown already found.
            id = R.id.station_names_drop_down;
            Spinner stationNamesDropDown = ViewBindings.findChildViewById(rootView, id);
            if (stationNamesDropDown == null) {
                break missingId;
            }

            id = R.id.wfl_apikey;
            EditText wflApikey = ViewBindings.findChildViewById(rootView, id);
            if (wflApikey == null) {
                break missingId;
            }

            id = R.id.wfl_enabled;
            CheckBox wflEnabled = ViewBindings.findChildViewById(rootView, id);
            if (wflEnabled == null) {
                break missingId;
            }

            id = R.id.wfl_ok_btn;
            Button wflOkBtn = ViewBindings.findChildViewById(rootView, id);
            if (wflOkBtn == null) {
                break missingId;
            }

            id = R.id.wfl_test_btn;
            Button wflTestBtn = ViewBindings.findChildViewById(rootView, id);
            if (wflTestBtn == null) {
                break missingId;
            }

            id = R.id.wfl_test_state;
            TextView wflTestState = ViewBindings.findChildViewById(rootView, id);
            if (wflTestState == null) {
                break missingId;
            }

            // The cast needs the layout's root to be a ScrollView, or it throws
            // ClassCastException.
            return new ActivityWflLoginBinding((ScrollView) rootView, stationNamesDropDown,
                    wflApikey, wflEnabled, wflOkBtn, wflTestBtn, wflTestState);
        }
        // Turns the numeric id into its full resource name for the exception message.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
