/*
 * Holds the root FrameLayout of activity_donation, the only view this binding gives access to.
 */
package com.zenlanix.weatherstation.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import com.zenlanix.weatherstation.R;

public final class ActivityDonationBinding implements ViewBinding {
    @NonNull
    private final FrameLayout rootView;

    private ActivityDonationBinding(@NonNull FrameLayout rootView) {
        this.rootView = rootView;
    }

    @Override
    @NonNull
    public FrameLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static ActivityDonationBinding inflate(@NonNull LayoutInflater inflater) {
        // Without a parent, the XML root's layout params are not resolved and nothing is attached.
        return inflate(inflater, null, false);
    }

    @NonNull
    public static ActivityDonationBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent, boolean attachToParent) {
        // attachToRoot is false so that the inflated view itself comes back; it is added by hand
        // only when asked.
        View root = inflater.inflate(R.layout.activity_donation, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static ActivityDonationBinding bind(@NonNull View rootView) {
        // The check is kept for Java callers, whom the @NonNull annotation does not stop.
        if (rootView == null) {
            throw new NullPointerException("rootView");
        }
        // The layout root must be a FrameLayout, or this cast throws.
        return new ActivityDonationBinding((FrameLayout) rootView);
    }
}
