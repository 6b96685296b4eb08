/*
 * Holds typed references to the views of the activity_about_device layout: a root LinearLayout,
 * five TextViews and two Buttons. Callers either inflate the layout through one of the inflate
 * overloads, both of which end in bind, or pass an already inflated root straight to bind. bind
 * looks up each child by id in a fixed order and builds the instance only when all seven are
 * found. Otherwise it throws, so a constructed binding never holds a null view.
 */
package com.alletro.zive.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.alletro.zive.R;

/**
 * Instances come only from bind through the private constructor. Every field is final and set once
 * there.
 */
public final class ActivityAboutDeviceBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final Button installLatestFirmwareButton;

  @NonNull
  public final TextView textView;

  @NonNull
  public final TextView textViewAppBuild;

  @NonNull
  public final TextView textViewDeviceHWVersion;

  @NonNull
  public final TextView textViewDeviceSWVersion;

  @NonNull
  public final TextView textViewDeviceSerial;

  @NonNull
  public final Button updateSerialNumber;

  private ActivityAboutDeviceBinding(@NonNull LinearLayout rootView,
      @NonNull Button installLatestFirmwareButton, @NonNull TextView textView,
      @NonNull TextView textViewAppBuild, @NonNull TextView textViewDeviceHWVersion,
      @NonNull TextView textViewDeviceSWVersion, @NonNull TextView textViewDeviceSerial,
      @NonNull Button updateSerialNumber) {
    this.rootView = rootView;
    this.installLatestFirmwareButton = installLatestFirmwareButton;
    this.textView = textView;
    this.textViewAppBuild = textViewAppBuild;
    this.textViewDeviceHWVersion = textViewDeviceHWVersion;
    this.textViewDeviceSWVersion = textViewDeviceSWVersion;
    this.textViewDeviceSerial = textViewDeviceSerial;
    this.updateSerialNumber = updateSerialNumber;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityAboutDeviceBinding inflate(@NonNull LayoutInflater inflater) {
    // Passes no parent, so the returned root is detached and its own layout_ attributes are not
    // resolved against any container.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityAboutDeviceBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflates with attach false even when the caller asked to attach. The parent then serves only
    // for layout params, and the attach is done by the explicit addView below. Because addView is
    // called on it, parent must be non-null whenever attachToParent is true.
    View root = inflater.inflate(R.layout.activity_about_device, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityAboutDeviceBinding bind(@NonNull View rootView) {
    // Any missing view breaks out to the error below with its id.
    int id;
    missingId: {
      // Setting id before each lookup is what lets the error path report the view that was not
      // found. For example, if textView_deviceHWVersion is absent, id still holds that id when the
      // break runs.
      id = R.id.installLatestFirmwareButton;
      Button installLatestFirmwareButton = ViewBindings.findChildViewById(rootView, id);
      if (installLatestFirmwareButton == null) {
        break missingId;
      }

      id = R.id.textView;
      TextView textView = ViewBindings.findChildViewById(rootView, id);
      if (textView == null) {
        break missingId;
      }

      id = R.id.textView_appBuild;
      TextView textViewAppBuild = ViewBindings.findChildViewById(rootView, id);
      if (textViewAppBuild == null) {
        break missingId;
      }

      id = R.id.textView_deviceHWVersion;
      TextView textViewDeviceHWVersion = ViewBindings.findChildViewById(rootView, id);
      if (textViewDeviceHWVersion == null) {
        break missingId;
      }

      id = R.id.textView_deviceSWVersion;
      TextView textViewDeviceSWVersion = ViewBindings.findChildViewById(rootView, id);
      if (textViewDeviceSWVersion == null) {
        break missingId;
      }

      id = R.id.textView_deviceSerial;
      TextView textViewDeviceSerial = ViewBindings.findChildViewById(rootView, id);
      if (textViewDeviceSerial == null) {
        break missingId;
      }

      id = R.id.updateSerialNumber;
      Button updateSerialNumber = ViewBindings.findChildViewById(rootView, id);
      if (updateSerialNumber == null) {
        break missingId;
      }

      // The cast assumes the layout's root is a LinearLayout. A different root type fails here
      // with a ClassCastException rather than with the missing-view error.
      return new ActivityAboutDeviceBinding((LinearLayout) rootView, installLatestFirmwareButton,
          textView, textViewAppBuild, textViewDeviceHWVersion, textViewDeviceSWVersion,
          textViewDeviceSerial, updateSerialNumber);
    }
    // getResourceName turns the numeric id into its package:type/name form for the message. The
    // failure is raised as a NullPointerException that carries that name.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
