/*
 * Binds the dfu_firmware_update_activity layout, a LinearLayout root with a ProgressBar and two
 * TextViews. Either inflate overload builds the tree and hands it to bind. bind returns a binding
 * only when all three children are present, and otherwise throws naming the absent one.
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

/**
 * Fields are final and assigned once by the private constructor, so any binding obtained from bind
 * or inflate has non-null views.
 */
public final class DfuFirmwareUpdateActivityBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final ProgressBar progressBar;

  @NonNull
  public final TextView textView;

  @NonNull
  public final TextView textViewStatus;

  private DfuFirmwareUpdateActivityBinding(@NonNull LinearLayout rootView,
      @NonNull ProgressBar progressBar, @NonNull TextView textView,
      @NonNull TextView textViewStatus) {
    this.rootView = rootView;
    this.progressBar = progressBar;
    this.textView = textView;
    this.textViewStatus = textViewStatus;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static DfuFirmwareUpdateActivityBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DfuFirmwareUpdateActivityBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent is passed only for layout params. Attaching happens in the next step, which needs
    // a non-null parent.
    View root = inflater.inflate(R.layout.dfu_firmware_update_activity, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DfuFirmwareUpdateActivityBinding bind(@NonNull View rootView) {
    // Any missing view breaks out to the error below with its id.
    int id;
    // Order is progressBar, textView, textViewStatus; the first one missing is the id named in
    // the error below.
    missingId: {
      id = R.id.progressBar;
      ProgressBar progressBar = ViewBindings.findChildViewById(rootView, id);
      if (progressBar == null) {
        break missingId;
      }

      // R.id.textView is the same id name used by the about-device layout. The lookup searches
      // only under this rootView, so the two do not collide.
      id = R.id.textView;
      TextView textView = ViewBindings.findChildViewById(rootView, id);
      if (textView == null) {
        break missingId;
      }

      id = R.id.textViewStatus;
      TextView textViewStatus = ViewBindings.findChildViewById(rootView, id);
      if (textViewStatus == null) {
        break missingId;
      }

      // The root is cast to LinearLayout. A different root type throws ClassCastException instead
      // of the missing-view error.
      return new DfuFirmwareUpdateActivityBinding((LinearLayout) rootView, progressBar, textView,
          textViewStatus);
    }
    // Converts the int id held at the break into its resource name. The message then reads
    // "Missing required view with ID:" followed by the package, type and name.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
