/*
 * Binds the views of the fragment_settings layout, which has a LinearLayout root, to typed fields
 * for the settings screen. Either inflate overload inflates the layout, optionally adds it to a
 * parent, and then hands the root to bind. bind looks up fourteen required children: six buttons
 * and eight text views. The binding is built only if every lookup succeeds; otherwise bind throws,
 * naming the first missing ID. The fields are final and set once by the private constructor, so
 * they keep pointing at the views found during that single bind.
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
 * Each public field is a direct reference into the bound tree, so changes made through it, such as
 * text or click listeners, act on the displayed views.
 */
public final class FragmentSettingsBinding implements ViewBinding {
  /**
   * Private and exposed only through getRoot, which returns it typed as LinearLayout.
   */
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final Button backButton;

  @NonNull
  public final Button buttonChangeSerialNumber;

  @NonNull
  public final Button buttonInstallLatestFirmware;

  @NonNull
  public final Button buttonLogout;

  @NonNull
  public final Button buttonUnpairZiveDevice;

  @NonNull
  public final Button buttonUpdateUserInformation;

  /**
   * bind requires both the title view and the value view for each of the app version, firmware
   * version, hardware version and serial number. A layout with only one of a pair fails to bind.
   */
  @NonNull
  public final TextView textViewAppVersion;

  @NonNull
  public final TextView textViewAppVersionTitle;

  @NonNull
  public final TextView textViewFirmwareVersion;

  @NonNull
  public final TextView textViewFirmwareVersionTitle;

  @NonNull
  public final TextView textViewHardwareVersion;

  @NonNull
  public final TextView textViewHardwareVersionTitle;

  @NonNull
  public final TextView textViewSerialNumber;

  @NonNull
  public final TextView textViewSerialNumberTitle;

  /**
   * Performs no checks; it relies on bind having rejected every null lookup before calling it.
   */
  private FragmentSettingsBinding(@NonNull LinearLayout rootView, @NonNull Button backButton,
      @NonNull Button buttonChangeSerialNumber, @NonNull Button buttonInstallLatestFirmware,
      @NonNull Button buttonLogout, @NonNull Button buttonUnpairZiveDevice,
      @NonNull Button buttonUpdateUserInformation, @NonNull TextView textViewAppVersion,
      @NonNull TextView textViewAppVersionTitle, @NonNull TextView textViewFirmwareVersion,
      @NonNull TextView textViewFirmwareVersionTitle, @NonNull TextView textViewHardwareVersion,
      @NonNull TextView textViewHardwareVersionTitle, @NonNull TextView textViewSerialNumber,
      @NonNull TextView textViewSerialNumberTitle) {
    this.rootView = rootView;
    this.backButton = backButton;
    this.buttonChangeSerialNumber = buttonChangeSerialNumber;
    this.buttonInstallLatestFirmware = buttonInstallLatestFirmware;
    this.buttonLogout = buttonLogout;
    this.buttonUnpairZiveDevice = buttonUnpairZiveDevice;
    this.buttonUpdateUserInformation = buttonUpdateUserInformation;
    this.textViewAppVersion = textViewAppVersion;
    this.textViewAppVersionTitle = textViewAppVersionTitle;
    this.textViewFirmwareVersion = textViewFirmwareVersion;
    this.textViewFirmwareVersionTitle = textViewFirmwareVersionTitle;
    this.textViewHardwareVersion = textViewHardwareVersion;
    this.textViewHardwareVersionTitle = textViewHardwareVersionTitle;
    this.textViewSerialNumber = textViewSerialNumber;
    this.textViewSerialNumberTitle = textViewSerialNumberTitle;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentSettingsBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates without a parent, so the root's layout params are not derived from any container
    // until it is added somewhere.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentSettingsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is always false here. The parent, when given, only supplies layout params, and
    // root stays the layout's own root.
    View root = inflater.inflate(R.layout.fragment_settings, parent, false);
    // Adding the view manually keeps bind working on the layout root. A null parent combined with
    // attachToParent true makes addView throw NullPointerException.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentSettingsBinding bind(@NonNull View rootView) {
    // Looks up each required child view; the first missing one is reported by its resource name.
    int id;
    missingId: {
      id = R.id.backButton;
      // The lookups run in alphabetical order of field name, which decides what is reported when
      // several views are missing. If buttonLogout and textViewSerialNumber are both absent, only
      // buttonLogout is named, because the block exits at its check.
      Button backButton = ViewBindings.findChildViewById(rootView, id);
      if (backButton == null) {
        break missingId;
      }

      id = R.id.buttonChangeSerialNumber;
      // A view found under this ID but not of class Button fails the cast inserted for this
      // assignment with ClassCastException.
      Button buttonChangeSerialNumber = ViewBindings.findChildViewById(rootView, id);
      if (buttonChangeSerialNumber == null) {
        break missingId;
      }

      id = R.id.buttonInstallLatestFirmware;
      Button buttonInstallLatestFirmware = ViewBindings.findChildViewById(rootView, id);
      if (buttonInstallLatestFirmware == null) {
        break missingId;
      }

      id = R.id.buttonLogout;
      Button buttonLogout = ViewBindings.findChildViewById(rootView, id);
      if (buttonLogout == null) {
        break missingId;
      }

      id = R.id.buttonUnpairZiveDevice;
      Button buttonUnpairZiveDevice = ViewBindings.findChildViewById(rootView, id);
      if (buttonUnpairZiveDevice == null) {
        break missingId;
      }

      id = R.id.buttonUpdateUserInformation;
      Button buttonUpdateUserInformation = ViewBindings.findChildViewById(rootView, id);
      if (buttonUpdateUserInformation == null) {
        break missingId;
      }

      id = R.id.textViewAppVersion;
      TextView textViewAppVersion = ViewBindings.findChildViewById(rootView, id);
      if (textViewAppVersion == null) {
        break missingId;
      }

      id = R.id.textViewAppVersionTitle;
      TextView textViewAppVersionTitle = ViewBindings.findChildViewById(rootView, id);
      if (textViewAppVersionTitle == null) {
        break missingId;
      }

      id = R.id.textViewFirmwareVersion;
      TextView textViewFirmwareVersion = ViewBindings.findChildViewById(rootView, id);
      if (textViewFirmwareVersion == null) {
        break missingId;
      }

      id = R.id.textViewFirmwareVersionTitle;
      TextView textViewFirmwareVersionTitle = ViewBindings.findChildViewById(rootView, id);
      if (textViewFirmwareVersionTitle == null) {
        break missingId;
      }

      id = R.id.textViewHardwareVersion;
      TextView textViewHardwareVersion = ViewBindings.findChildViewById(rootView, id);
      if (textViewHardwareVersion == null) {
        break missingId;
      }

      id = R.id.textViewHardwareVersionTitle;
      TextView textViewHardwareVersionTitle = ViewBindings.findChildViewById(rootView, id);
      if (textViewHardwareVersionTitle == null) {
        break missingId;
      }

      id = R.id.textViewSerialNumber;
      TextView textViewSerialNumber = ViewBindings.findChildViewById(rootView, id);
      if (textViewSerialNumber == null) {
        break missingId;
      }

      id = R.id.textViewSerialNumberTitle;
      TextView textViewSerialNumberTitle = ViewBindings.findChildViewById(rootView, id);
      if (textViewSerialNumberTitle == null) {
        break missingId;
      }

      // The cast requires the layout root to be a LinearLayout, or ClassCastException is thrown.
      return new FragmentSettingsBinding((LinearLayout) rootView, backButton,
          buttonChangeSerialNumber, buttonInstallLatestFirmware, buttonLogout,
          buttonUnpairZiveDevice, buttonUpdateUserInformation, textViewAppVersion,
          textViewAppVersionTitle, textViewFirmwareVersion, textViewFirmwareVersionTitle,
          textViewHardwareVersion, textViewHardwareVersionTitle, textViewSerialNumber,
          textViewSerialNumberTitle);
    }
    // id holds the last ID assigned before the break, which is the one whose lookup returned null.
    // getResourceName turns it into the full resource name for the message. An ID unknown to these
    // resources would instead throw Resources.NotFoundException.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
