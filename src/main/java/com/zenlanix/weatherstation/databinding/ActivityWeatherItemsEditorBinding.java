/*
 * Binds the activity_weather_items_editor layout, which has a LinearLayout root, to typed fields
 * for a Spinner and a RecyclerView. inflate builds the tree and passes its root to bind. bind
 * checks both ids in turn, and either returns a complete binding or throws naming the first id it
 * could not find.
 */
package com.zenlanix.weatherstation.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.Spinner;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.zenlanix.weatherstation.R;

public final class ActivityWeatherItemsEditorBinding implements ViewBinding {
    @NonNull
    private final LinearLayout rootView;

    @NonNull
    public final Spinner fontScaleDropDown;

    @NonNull
    public final RecyclerView itemsEditor;

    /**
     * Private, so every instance comes from bind with both views already checked.
     */
    private ActivityWeatherItemsEditorBinding(@NonNull LinearLayout rootView,
            @NonNull Spinner fontScaleDropDown, @NonNull RecyclerView itemsEditor) {
        this.rootView = rootView;
        this.fontScaleDropDown = fontScaleDropDown;
        this.itemsEditor = itemsEditor;
    }

    @Override
    @NonNull
    public LinearLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static ActivityWeatherItemsEditorBinding inflate(@NonNull LayoutInflater inflater) {
        // Uses no parent, leaving the inflated root unattached.
        return inflate(inflater, null, false);
    }

    @NonNull
    public static ActivityWeatherItemsEditorBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent, boolean attachToParent) {
        // attachToRoot is false so the returned view is the layout root rather than the parent.
        View root = inflater.inflate(R.layout.activity_weather_items_editor, parent, false);
        // Requires a non-null parent when attaching.
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static ActivityWeatherItemsEditorBinding bind(@NonNull View rootView) {
        // Kept outside the block so it still names the failed id once a break has happened.
        int id;
        missingId: {
            // font_scale_drop_down is checked before items_editor, so if both are absent only
            // font_scale_drop_down is reported.
            id = R.id.font_scale_drop_down;
            Spinner fontScaleDropDown = ViewBindings.findChildViewById(rootView, id);
            if (fontScaleDropDown == null) {
                break missingId;
            }

            id = R.id.items_editor;
            RecyclerView itemsEditor = ViewBindings.findChildViewById(rootView, id);
            if (itemsEditor == null) {
                break missingId;
            }

            // The layout root must be a LinearLayout, or this cast throws ClassCastException.
            return new ActivityWeatherItemsEditorBinding((LinearLayout) rootView, fontScaleDropDown,
                    itemsEditor);
        }
        // Resolves the id to its full resource name for the message.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
