/*
 * Binds the radar map layout's two image views and time label to typed fields, either by inflating
 * the layout or by looking the views up under an existing root. Both inflate overloads end in
 * bind, which is the one place the lookups happen, so every route fails the same way when a
 * required child is absent.
 */
package com.zenlanix.weatherstation.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.zenlanix.weatherstation.R;

public final class RadarMapViewBinding implements ViewBinding {
    @NonNull
    private final ConstraintLayout rootView;

    @NonNull
    public final ImageView map;

    @NonNull
    public final ImageView radar;

    @NonNull
    public final TextView radarTime;

    private RadarMapViewBinding(@NonNull ConstraintLayout rootView, @NonNull ImageView map,
            @NonNull ImageView radar, @NonNull TextView radarTime) {
        this.rootView = rootView;
        this.map = map;
        this.radar = radar;
        this.radarTime = radarTime;
    }

    @Override
    @NonNull
    public ConstraintLayout getRoot() {
        return rootView;
    }

    /**
     * Inflates with no parent, so no parent layout params are applied to the root.
     */
    @NonNull
    public static RadarMapViewBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    @NonNull
    public static RadarMapViewBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent, boolean attachToParent) {
        // The inflater is always told not to attach, and the root is added by hand afterwards, so
        // the value handed to bind is the inflated root itself and not the parent.
        View root = inflater.inflate(R.layout.radar_map_view, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static RadarMapViewBinding bind(@NonNull View rootView) {
        int id;
        // Each lookup stores its id before searching, so a break leaves id pointing at the first
        // missing view; e.g. if map is found but radar is not, id holds R.id.radar and the
        // exception names radar.
        missingId: {
            id = R.id.map;
            ImageView map = ViewBindings.findChildViewById(rootView, id);
            if (map == null) {
                break missingId;
            }

            id = R.id.radar;
            ImageView radar = ViewBindings.findChildViewById(rootView, id);
            if (radar == null) {
                break missingId;
            }

            id = R.id.radar_time;
            TextView radarTime = ViewBindings.findChildViewById(rootView, id);
            if (radarTime == null) {
                break missingId;
            }

            // The cast assumes the layout's root is a ConstraintLayout; any other root type throws
            // ClassCastException here.
            return new RadarMapViewBinding((ConstraintLayout) rootView, map, radar, radarTime);
        }
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
