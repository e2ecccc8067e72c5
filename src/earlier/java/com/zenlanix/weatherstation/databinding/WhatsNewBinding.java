/*
 * Binds the whats_new layout, a ConstraintLayout root holding one WebView, to typed fields:
 * inflate builds the view tree and passes it to bind, which finds the WebView by id or throws.
 */
package com.zenlanix.weatherstation.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.zenlanix.weatherstation.R;

public final class WhatsNewBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final WebView whatsNewWebView;

  private WhatsNewBinding(@NonNull ConstraintLayout rootView,
      @NonNull WebView whatsNewWebView) {
    this.rootView = rootView;
    this.whatsNewWebView = whatsNewWebView;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static WhatsNewBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static WhatsNewBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflating with attach false returns the layout root itself rather than the parent, so it can
    // be added below; attaching needs a non-null parent.
    View root = inflater.inflate(R.layout.whats_new, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static WhatsNewBinding bind(@NonNull View rootView) {
    int id;
    // Breaking out of this labeled block skips the return and reaches the shared error path, which
    // reports the missing view by resource name.
    missingId: {
      id = R.id.whats_new_web_view;
      WebView whatsNewWebView = ViewBindings.findChildViewById(rootView, id);
      if (whatsNewWebView == null) {
        break missingId;
      }

      // The cast requires the layout's root to be a ConstraintLayout.
      return new WhatsNewBinding((ConstraintLayout) rootView, whatsNewWebView);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
