/*
 * Binds the activity_update_serial_number layout: a ConstraintLayout root with an EditText and two
 * Buttons, cancel and update. Either inflate overload creates the tree and passes it to bind. bind
 * finds the three children in the order cancel, editText, update and returns a binding only if all
 * of them exist, otherwise throwing with the first missing view's resource name.
 */
package com.alletro.zive.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.alletro.zive.R;

public final class ActivityUpdateSerialNumberBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final Button cancel;

  @NonNull
  public final EditText editText;

  @NonNull
  public final Button update;

  private ActivityUpdateSerialNumberBinding(@NonNull ConstraintLayout rootView,
      @NonNull Button cancel, @NonNull EditText editText, @NonNull Button update) {
    this.rootView = rootView;
    this.cancel = cancel;
    this.editText = editText;
    this.update = update;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityUpdateSerialNumberBinding inflate(@NonNull LayoutInflater inflater) {
    // Returns an unattached root whose own layout params are not resolved against any parent.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityUpdateSerialNumberBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToParent is carried out by the addView below rather than by the inflater. When
    // attachToParent is true, parent must be non-null, since addView is called on it.
    View root = inflater.inflate(R.layout.activity_update_serial_number, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityUpdateSerialNumberBinding bind(@NonNull View rootView) {
    // Any missing view breaks out to the error below with its id.
    int id;
    missingId: {
      id = R.id.cancel;
      Button cancel = ViewBindings.findChildViewById(rootView, id);
      if (cancel == null) {
        break missingId;
      }

      id = R.id.editText;
      EditText editText = ViewBindings.findChildViewById(rootView, id);
      if (editText == null) {
        break missingId;
      }

      id = R.id.update;
      Button update = ViewBindings.findChildViewById(rootView, id);
      if (update == null) {
        break missingId;
      }

      // The root must be a ConstraintLayout for this cast to succeed. Any other root type throws
      // ClassCastException here.
      return new ActivityUpdateSerialNumberBinding((ConstraintLayout) rootView, cancel, editText,
          update);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
