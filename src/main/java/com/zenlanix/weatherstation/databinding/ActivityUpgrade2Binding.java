/*
 * Binds the activity_upgrade2 layout, whose root is a LinearLayout, to typed fields for its four
 * required child views. inflate builds the tree unattached, adds it to a parent only when asked,
 * and passes it to bind. bind resolves each id in turn under the root and throws naming the first
 * one missing, so the private constructor only ever gets non-null views.
 */
package com.zenlanix.weatherstation.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.zenlanix.weatherstation.R;

public final class ActivityUpgrade2Binding implements ViewBinding {
    @NonNull
    private final LinearLayout rootView;

    @NonNull
    public final Button fixPurchasesButton;

    @NonNull
    public final ProgressBar fixPurchasesLoadingIndicator;

    @NonNull
    public final ScrollView scrollView;

    @NonNull
    public final TextView textBillingNotSupported;

    /**
     * Only bind creates instances, and only after every view has been found.
     */
    private ActivityUpgrade2Binding(@NonNull LinearLayout rootView,
            @NonNull Button fixPurchasesButton, @NonNull ProgressBar fixPurchasesLoadingIndicator,
            @NonNull ScrollView scrollView, @NonNull TextView textBillingNotSupported) {
        this.rootView = rootView;
        this.fixPurchasesButton = fixPurchasesButton;
        this.fixPurchasesLoadingIndicator = fixPurchasesLoadingIndicator;
        this.scrollView = scrollView;
        this.textBillingNotSupported = textBillingNotSupported;
    }

    /**
     * Returns the root typed as LinearLayout instead of View.
     */
    @Override
    @NonNull
    public LinearLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static ActivityUpgrade2Binding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    @NonNull
    public static ActivityUpgrade2Binding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent, boolean attachToParent) {
        // attachToRoot stays false so the returned view is the layout's root, which bind then
        // casts.
        View root = inflater.inflate(R.layout.activity_upgrade2, parent, false);
        // With attachToParent true, parent must not be null, since it receives the new view
        // directly.
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static ActivityUpgrade2Binding bind(@NonNull View rootView) {
        // Survives the labeled block, so the exception path can report the id that was being
        // looked up.
        int id;
        missingId: {
            // If several views are missing, only the earliest in this order is reported: with
            // scroll_view and text_billing_not_supported both absent, the break happens at
            // scroll_view.
            id = R.id.fix_purchases_button;
            Button fixPurchasesButton = ViewBindings.findChildViewById(rootView, id);
            if (fixPurchasesButton == null) {
                break missingId;
            }

            id = R.id.fix_purchases_loading_indicator;
            ProgressBar fixPurchasesLoadingIndicator = ViewBindings.findChildViewById(rootView, id);
            if (fixPurchasesLoadingIndicator == null) {
                break missingId;
            }

            id = R.id.scroll_view;
            ScrollView scrollView = ViewBindings.findChildViewById(rootView, id);
            if (scrollView == null) {
                break missingId;
            }

            id = R.id.text_billing_not_supported;
            TextView textBillingNotSupported = ViewBindings.findChildViewById(rootView, id);
            if (textBillingNotSupported == null) {
                break missingId;
            }

            // Throws ClassCastException if the layout's root is not a LinearLayout.
            return new ActivityUpgrade2Binding((LinearLayout) rootView, fixPurchasesButton,
                    fixPurchasesLoadingIndicator, scrollView, textBillingNotSupported);
        }
        // Converts the id to its full resource name so the message is readable.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
