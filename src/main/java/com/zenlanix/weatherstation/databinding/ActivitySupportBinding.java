/*
 * Binds the views of the activity_support layout to typed fields. Either inflate overload builds
 * the tree and passes its root to bind, which looks up nine required children in a fixed order and
 * throws naming the first one it cannot find. The private constructor runs only once all lookups
 * have succeeded, so every public field of a returned binding refers to a real view inside
 * rootView.
 */
package com.zenlanix.weatherstation.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.zenlanix.weatherstation.R;

public final class ActivitySupportBinding implements ViewBinding {
    /**
     * Returned by getRoot as a FrameLayout; the other fields all refer to views found somewhere
     * under it.
     */
    @NonNull
    private final FrameLayout rootView;

    @NonNull
    public final ProgressBar pleaseWait;

    @NonNull
    public final Button supportCancelBtn;

    @NonNull
    public final EditText supportDescription;

    @NonNull
    public final EditText supportEmailAddress;

    @NonNull
    public final TextView supportHeaderCharCount;

    @NonNull
    public final TextView supportHeaderMaxCharCount;

    @NonNull
    public final Button supportLogBtn;

    @NonNull
    public final RecyclerView supportMetaData;

    @NonNull
    public final Button supportOkBtn;

    /**
     * Reached only from bind, after each argument has been checked for null.
     */
    private ActivitySupportBinding(@NonNull FrameLayout rootView, @NonNull ProgressBar pleaseWait,
            @NonNull Button supportCancelBtn, @NonNull EditText supportDescription,
            @NonNull EditText supportEmailAddress, @NonNull TextView supportHeaderCharCount,
            @NonNull TextView supportHeaderMaxCharCount, @NonNull Button supportLogBtn,
            @NonNull RecyclerView supportMetaData, @NonNull Button supportOkBtn) {
        this.rootView = rootView;
        this.pleaseWait = pleaseWait;
        this.supportCancelBtn = supportCancelBtn;
        this.supportDescription = supportDescription;
        this.supportEmailAddress = supportEmailAddress;
        this.supportHeaderCharCount = supportHeaderCharCount;
        this.supportHeaderMaxCharCount = supportHeaderMaxCharCount;
        this.supportLogBtn = supportLogBtn;
        this.supportMetaData = supportMetaData;
        this.supportOkBtn = supportOkBtn;
    }

    @Override
    @NonNull
    public FrameLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static ActivitySupportBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    @NonNull
    public static ActivitySupportBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent, boolean attachToParent) {
        // Inflating with attachToRoot false keeps the returned view the layout's root;
        // LayoutInflater would hand back the parent instead if this were true.
        View root = inflater.inflate(R.layout.activity_support, parent, false);
        // Attaching here requires parent to be non-null, despite its @Nullable annotation.
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static ActivitySupportBinding bind(@NonNull View rootView) {
        // Holds the id of the lookup in progress, so after a break it names the view that failed.
        int id;
        missingId: {
            // Lookups run in this order and the first null ends the search. If
            // support_email_address and support_ok_btn were both absent, pleaseWait through
            // supportDescription would be found, the break would come with id set to
            // R.id.support_email_address, and support_ok_btn would go unreported.
            id = R.id.please_wait;
            ProgressBar pleaseWait = ViewBindings.findChildViewById(rootView, id);
            if (pleaseWait == null) {
                break missingId;
            }

            id = R.id.support_cancel_btn;
            Button supportCancelBtn = ViewBindings.findChildViewById(rootView, id);
            if (supportCancelBtn == null) {
                break missingId;
            }

            id = R.id.support_description;
            EditText supportDescription = ViewBindings.findChildViewById(rootView, id);
            if (supportDescription == null) {
                break missingId;
            }

            id = R.id.support_email_address;
            EditText supportEmailAddress = ViewBindings.findChildViewById(rootView, id);
            if (supportEmailAddress == null) {
                break missingId;
            }

            id = R.id.support_header_char_count;
            TextView supportHeaderCharCount = ViewBindings.findChildViewById(rootView, id);
            if (supportHeaderCharCount == null) {
                break missingId;
            }

            id = R.id.support_header_max_char_count;
            TextView supportHeaderMaxCharCount = ViewBindings.findChildViewById(rootView, id);
            if (supportHeaderMaxCharCount == null) {
                break missingId;
            }

            id = R.id.support_log_btn;
            Button supportLogBtn = ViewBindings.findChildViewById(rootView, id);
            if (supportLogBtn == null) {
                break missingId;
            }

            id = R.id.support_meta_data;
            RecyclerView supportMetaData = ViewBindings.findChildViewById(rootView, id);
            if (supportMetaData == null) {
                break missingId;
            }

            id = R.id.support_ok_btn;
            Button supportOkBtn = ViewBindings.findChildViewById(rootView, id);
            if (supportOkBtn == null) {
                break missingId;
            }

            // The cast requires the layout's root to be a FrameLayout; otherwise it throws
            // ClassCastException after all lookups have passed.
            return new ActivitySupportBinding((FrameLayout) rootView, pleaseWait, supportCancelBtn,
                    supportDescription, supportEmailAddress, supportHeaderCharCount, supportHeaderMaxCharCount, supportLogBtn, supportMetaData, supportOkBtn);
        }
        // Resolves the failed id to its full resource name for the message.
        String missingId = rootView.getResources().getResourceName(id);
        // Thrown instead of returning a binding with a null field, so every binding this method
        // returns is complete.
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
