/*
 * Inflates or binds activity_history_types_editor and hands out its ScrollView root and the
 * RadioGroup found under the id linearLayout. bind looks the group up below the root. When the
 * group is missing, bind throws a NullPointerException that names the id.
 */
package com.zenlanix.weatherstation.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioGroup;
import android.widget.ScrollView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.zenlanix.weatherstation.R;

public final class ActivityHistoryTypesEditorBinding implements ViewBinding {
    @NonNull
    private final ScrollView rootView;

    /**
     * The group of tagged RadioButtons, one per history type.
     */
    @NonNull
    public final RadioGroup radioGroup;

    private ActivityHistoryTypesEditorBinding(@NonNull ScrollView rootView,
            @NonNull RadioGroup radioGroup) {
        this.rootView = rootView;
        this.radioGroup = radioGroup;
    }

    @Override
    @NonNull
    public ScrollView getRoot() {
        return rootView;
    }

    @NonNull
    public static ActivityHistoryTypesEditorBinding inflate(@NonNull LayoutInflater inflater) {
        // No parent, so the XML root's layout params are not applied.
        return inflate(inflater, null, false);
    }

    @NonNull
    public static ActivityHistoryTypesEditorBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent, boolean attachToParent) {
        // Returns the inflated view, not the parent; it is attached by hand only when asked.
        View root = inflater.inflate(R.layout.activity_history_types_editor, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static ActivityHistoryTypesEditorBinding bind(@NonNull View rootView) {
        int id;
        // Leaving this block by break means the lookup failed, and id still holds the failing id
        // for the message.
        missingId: {
            id = R.id.linearLayout;
            // The lookup searches below the root; a view of another class under that id throws
            // ClassCastException on this assignment.
            RadioGroup radioGroup = ViewBindings.findChildViewById(rootView, id);
            if (radioGroup == null) {
                break missingId;
            }

            // The layout root must be a ScrollView, or this cast throws ClassCastException.
            return new ActivityHistoryTypesEditorBinding((ScrollView) rootView, radioGroup);
        }
        // The message carries the full resource name of the missing id, not its number.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
