/*
 * Binds the activity_upgrade layout, rooted in a FrameLayout, to typed fields for six required
 * child views. The inflate overloads create the view tree and pass its root to bind, which checks
 * each child under that root before calling the private constructor. A missing child stops the
 * process with an exception naming its id, so a binding is never returned with a null field.
 */
package com.zenlanix.weatherstation.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.zenlanix.weatherstation.R;

public final class ActivityUpgradeBinding implements ViewBinding {
    @NonNull
    private final FrameLayout rootView;

    @NonNull
    public final Button buttonCancel;

    @NonNull
    public final Button buttonOk;

    @NonNull
    public final LinearLayout buyProContainer;

    @NonNull
    public final ProgressBar fixPurchasesLoadingIndicator;

    @NonNull
    public final LinearLayout inAppContainer;

    @NonNull
    public final ProgressBar pleaseWait;

    /**
     * Only bind calls this, and only once all six views have been found.
     */
    private ActivityUpgradeBinding(@NonNull FrameLayout rootView, @NonNull Button buttonCancel,
            @NonNull Button buttonOk, @NonNull LinearLayout buyProContainer,
            @NonNull ProgressBar fixPurchasesLoadingIndicator, @NonNull LinearLayout inAppContainer,
            @NonNull ProgressBar pleaseWait) {
        this.rootView = rootView;
        this.buttonCancel = buttonCancel;
        this.buttonOk = buttonOk;
        this.buyProContainer = buyProContainer;
        this.fixPurchasesLoadingIndicator = fixPurchasesLoadingIndicator;
        this.inAppContainer = inAppContainer;
        this.pleaseWait = pleaseWait;
    }

    /**
     * Exposes the root as a FrameLayout, narrowing the View type that ViewBinding declares.
     */
    @Override
    @NonNull
    public FrameLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static ActivityUpgradeBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    @NonNull
    public static ActivityUpgradeBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent, boolean attachToParent) {
        // Always inflates unattached so the returned view is the root itself; attaching is handled
        // separately below.
        View root = inflater.inflate(R.layout.activity_upgrade, parent, false);
        // A true attachToParent calls parent.addView, so parent has to be non-null in that case.
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static ActivityUpgradeBinding bind(@NonNull View rootView) {
        // Set before each lookup so that, after a break, it holds the id that failed.
        int id;
        missingId: {
            // Lookup order decides which id is reported: if button_ok and please_wait were both
            // missing, id would be R.id.button_ok at the break and please_wait would not be
            // mentioned.
            id = R.id.button_cancel;
            Button buttonCancel = ViewBindings.findChildViewById(rootView, id);
            if (buttonCancel == null) {
                break missingId;
            }

            id = R.id.button_ok;
            Button buttonOk = ViewBindings.findChildViewById(rootView, id);
            if (buttonOk == null) {
                break missingId;
            }

            id = R.id.buy_pro_container;
            LinearLayout buyProContainer = ViewBindings.findChildViewById(rootView, id);
            if (buyProContainer == null) {
                break missingId;
            }

            id = R.id.fix_purchases_loading_indicator;
            ProgressBar fixPurchasesLoadingIndicator = ViewBindings.findChildViewById(rootView, id);
            if (fixPurchasesLoadingIndicator == null) {
                break missingId;
            }

            id = R.id.in_app_container;
            LinearLayout inAppContainer = ViewBindings.findChildViewById(rootView, id);
            if (inAppContainer == null) {
                break missingId;
            }

            id = R.id.please_wait;
            ProgressBar pleaseWait = ViewBindings.findChildViewById(rootView, id);
            if (pleaseWait == null) {
                break missingId;
            }

            // The root must be a FrameLayout for this cast to succeed.
            return new ActivityUpgradeBinding((FrameLayout) rootView, buttonCancel, buttonOk,
                    buyProContainer, fixPurchasesLoadingIndicator, inAppContainer, pleaseWait);
        }
        // Looks up the resource name of the failed id, giving a name of the form package:id/entry
        // for the message.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
