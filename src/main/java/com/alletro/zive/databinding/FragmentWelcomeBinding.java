/*
 * Binds the views of the fragment_welcome layout to typed fields: three buttons, two text views
 * and an inner ConstraintLayout under a RelativeLayout root. inflate produces the tree and passes
 * it to bind, or a caller binds an existing root directly. bind requires all six children, and the
 * first absent one aborts construction with an exception naming its ID.
 */
package com.alletro.zive.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.alletro.zive.R;

/**
 * Built only through bind, so each field is a view found in the bound tree.
 */
public final class FragmentWelcomeBinding implements ViewBinding {
  /**
   * Exposed through getRoot, narrowed to RelativeLayout.
   */
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final Button createAccountButton;

  @NonNull
  public final Button helpButton;

  @NonNull
  public final Button logInButton;

  @NonNull
  public final TextView textView2;

  @NonNull
  public final TextView textView3;

  /**
   * Declared as a ConstraintLayout, so the view under this ID must be of that class for bind to
   * succeed.
   */
  @NonNull
  public final ConstraintLayout welcomeScreenLinearLayout;

  private FragmentWelcomeBinding(@NonNull RelativeLayout rootView,
      @NonNull Button createAccountButton, @NonNull Button helpButton, @NonNull Button logInButton,
      @NonNull TextView textView2, @NonNull TextView textView3,
      @NonNull ConstraintLayout welcomeScreenLinearLayout) {
    this.rootView = rootView;
    this.createAccountButton = createAccountButton;
    this.helpButton = helpButton;
    this.logInButton = logInButton;
    this.textView2 = textView2;
    this.textView3 = textView3;
    this.welcomeScreenLinearLayout = welcomeScreenLinearLayout;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentWelcomeBinding inflate(@NonNull LayoutInflater inflater) {
    // No parent is used, so the root is neither attached nor given container layout params.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentWelcomeBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is false so bind receives the layout root. A non-null parent is used only to
    // derive layout params.
    View root = inflater.inflate(R.layout.fragment_welcome, parent, false);
    // With attachToParent true, a null parent makes addView throw NullPointerException.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentWelcomeBinding bind(@NonNull View rootView) {
    // Looks up each required child view; the first missing one is reported by its resource name.
    int id;
    missingId: {
      id = R.id.createAccountButton;
      // Returns null when nothing beneath rootView has this ID. A view of another class fails the
      // cast on assignment with ClassCastException.
      Button createAccountButton = ViewBindings.findChildViewById(rootView, id);
      if (createAccountButton == null) {
        break missingId;
      }

      id = R.id.helpButton;
      Button helpButton = ViewBindings.findChildViewById(rootView, id);
      if (helpButton == null) {
        break missingId;
      }

      id = R.id.logInButton;
      Button logInButton = ViewBindings.findChildViewById(rootView, id);
      if (logInButton == null) {
        break missingId;
      }

      id = R.id.textView2;
      TextView textView2 = ViewBindings.findChildViewById(rootView, id);
      if (textView2 == null) {
        break missingId;
      }

      id = R.id.textView3;
      TextView textView3 = ViewBindings.findChildViewById(rootView, id);
      if (textView3 == null) {
        break missingId;
      }

      id = R.id.welcomeScreenLinearLayout;
      ConstraintLayout welcomeScreenLinearLayout = ViewBindings.findChildViewById(rootView, id);
      if (welcomeScreenLinearLayout == null) {
        break missingId;
      }

      // The root must be a RelativeLayout, or the cast throws ClassCastException.
      return new FragmentWelcomeBinding((RelativeLayout) rootView, createAccountButton, helpButton,
          logInButton, textView2, textView3, welcomeScreenLinearLayout);
    }
    // id still holds the ID of the failed lookup. If helpButton is missing, createAccountButton
    // has passed and the message names helpButton's resource.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
