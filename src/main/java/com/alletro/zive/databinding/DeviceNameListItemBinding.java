/*
 * Binds the device_name_list_item layout, a ConstraintLayout root with a TextView for the device
 * name and a plain View. inflate creates the tree, attaching it to the parent only on request.
 * bind looks up both children by id and throws with the resource name of the first one it cannot
 * find.
 */
package com.alletro.zive.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.alletro.zive.R;

public final class DeviceNameListItemBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final TextView deviceNameTextView;

  /**
   * Typed as View, so the lookup needs no narrower cast and a view of any type with id view is
   * accepted.
   */
  @NonNull
  public final View view;

  private DeviceNameListItemBinding(@NonNull ConstraintLayout rootView,
      @NonNull TextView deviceNameTextView, @NonNull View view) {
    this.rootView = rootView;
    this.deviceNameTextView = deviceNameTextView;
    this.view = view;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static DeviceNameListItemBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DeviceNameListItemBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // parent supplies layout params to the root. When attachToParent is false, the root is left
    // for the caller to attach.
    View root = inflater.inflate(R.layout.device_name_list_item, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DeviceNameListItemBinding bind(@NonNull View rootView) {
    // Any missing view breaks out to the error below with its id.
    int id;
    missingId: {
      id = R.id.deviceNameTextView;
      TextView deviceNameTextView = ViewBindings.findChildViewById(rootView, id);
      if (deviceNameTextView == null) {
        break missingId;
      }

      id = R.id.view;
      View view = ViewBindings.findChildViewById(rootView, id);
      if (view == null) {
        break missingId;
      }

      return new DeviceNameListItemBinding((ConstraintLayout) rootView, deviceNameTextView, view);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
