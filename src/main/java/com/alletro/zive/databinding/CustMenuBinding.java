/*
 * Binds the cust_menu layout, a LinearLayout root holding a ProgressBar and a TextView. The
 * inflate overloads create the view tree and call bind, which resolves the two children by id. If
 * either is absent, bind throws with that view's resource name. The root is also exposed as
 * menuCoordinatorLayout, so that field and getRoot return the same view.
 */
package com.alletro.zive.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.alletro.zive.R;

public final class CustMenuBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final LinearLayout menuCoordinatorLayout;

  @NonNull
  public final ProgressBar menuProgressBar;

  @NonNull
  public final TextView menuTextView;

  private CustMenuBinding(@NonNull LinearLayout rootView,
      @NonNull LinearLayout menuCoordinatorLayout, @NonNull ProgressBar menuProgressBar,
      @NonNull TextView menuTextView) {
    this.rootView = rootView;
    this.menuCoordinatorLayout = menuCoordinatorLayout;
    this.menuProgressBar = menuProgressBar;
    this.menuTextView = menuTextView;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static CustMenuBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static CustMenuBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.cust_menu, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static CustMenuBinding bind(@NonNull View rootView) {
    // Any missing view breaks out to the error below with its id.
    int id;
    missingId: {
      // The root is cast rather than looked up, so it has no missing-view case. id stays
      // unassigned until the progress bar lookup, the first step that can break out.
      LinearLayout menuCoordinatorLayout = (LinearLayout) rootView;

      id = R.id.menu_progress_bar;
      ProgressBar menuProgressBar = ViewBindings.findChildViewById(rootView, id);
      if (menuProgressBar == null) {
        break missingId;
      }

      id = R.id.menu_text_view;
      TextView menuTextView = ViewBindings.findChildViewById(rootView, id);
      if (menuTextView == null) {
        break missingId;
      }

      return new CustMenuBinding((LinearLayout) rootView, menuCoordinatorLayout, menuProgressBar,
          menuTextView);
    }
    // Only menu_progress_bar or menu_text_view can be named here, since those are the only lookups
    // that break out.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
