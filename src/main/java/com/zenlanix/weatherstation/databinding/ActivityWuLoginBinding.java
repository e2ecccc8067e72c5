/*
 * Binds the views of the activity_wu_login layout to typed fields. inflate builds the view tree
 * from the layout and passes its root to bind, which looks up each required child by id and either
 * returns a binding holding all six or throws. The layout's root must be a ScrollView, because
 * bind casts it to one. Callers reach the views through the public final fields and the root
 * through getRoot.
 */
package com.zenlanix.weatherstation.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.zenlanix.weatherstation.R;

/**
 * Every field is set once in the private constructor, so a binding can only be obtained through
 * inflate or bind.
 */
public final class ActivityWuLoginBinding implements ViewBinding {
    @NonNull
    private final ScrollView rootView;

    @NonNull
    public final EditText wuApikey;

    @NonNull
    public final CheckBox wuEnabled;

    @NonNull
    public final Button wuOkBtn;

    @NonNull
    public final EditText wuStationId;

    @NonNull
    public final Button wuTestBtn;

    @NonNull
    public final TextView wuTestState;

    private ActivityWuLoginBinding(@NonNull ScrollView rootView, @NonNull EditText wuApikey,
            @NonNull CheckBox wuEnabled, @NonNull Button wuOkBtn, @NonNull EditText wuStationId,
            @NonNull Button wuTestBtn, @NonNull TextView wuTestState) {
        this.rootView = rootView;
        this.wuApikey = wuApikey;
        this.wuEnabled = wuEnabled;
        this.wuOkBtn = wuOkBtn;
        this.wuStationId = wuStationId;
        this.wuTestBtn = wuTestBtn;
        this.wuTestState = wuTestState;
    }

    @Override
    @NonNull
    public ScrollView getRoot() {
        return rootView;
    }

    @NonNull
    public static ActivityWuLoginBinding inflate(@NonNull LayoutInflater inflater) {
        // Inflates without a parent, so the root gets no layout params from a container and is not
        // attached anywhere.
        return inflate(inflater, null, false);
    }

    @NonNull
    public static ActivityWuLoginBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent, boolean attachToParent) {
        // Inflation itself never attaches. With a parent given, the parent still supplies the
        // root's layout params, and attaching, when asked for, is done afterwards with addView.
        View root = inflater.inflate(R.layout.activity_wu_login, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static ActivityWuLoginBinding bind(@NonNull View rootView) {
        // Holds the id currently being looked up, so after a break it names the view that was
        // missing.
        int id;
        // Labelled block: any missing child breaks out to the error below. The block returns only
        // when all six views are found.
        missingId: {
            id = R.id.wu_apikey;
            EditText wuApikey = ViewBindings.findChildViewById(rootView, id);
            if (wuApikey == null) {
                break missingId;
            }

            id = R.id.wu_enabled;
            CheckBox wuEnabled = ViewBindings.findChildViewById(rootView, id);
            if (wuEnabled == null) {
                break missingId;
            }

            id = R.id.wu_ok_btn;
            Button wuOkBtn = ViewBindings.findChildViewById(rootView, id);
            if (wuOkBtn == null) {
                break missingId;
            }

            id = R.id.wu_station_id;
            EditText wuStationId = ViewBindings.findChildViewById(rootView, id);
            if (wuStationId == null) {
                break missingId;
            }

            id = R.id.wu_test_btn;
            Button wuTestBtn = ViewBindings.findChildViewById(rootView, id);
            if (wuTestBtn == null) {
                break missingId;
            }

            id = R.id.wu_test_state;
            TextView wuTestState = ViewBindings.findChildViewById(rootView, id);
            if (wuTestState == null) {
                break missingId;
            }

            // The cast throws ClassCastException when the view passed to bind is not a ScrollView.
            return new ActivityWuLoginBinding((ScrollView) rootView, wuApikey, wuEnabled, wuOkBtn,
                    wuStationId, wuTestBtn, wuTestState);
        }
        // Turns the numeric id into its full resource name, in the package:id/name form, for the
        // exception message.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
