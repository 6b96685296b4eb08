/*
 * Binds the views of the fragment_update_user_information form to typed fields. These cover text
 * entries for name, surname, date of birth, height and weight, a sex drop-down, an error text, and
 * back, continue and skip buttons. The inflate overloads produce the view tree and delegate to
 * bind. bind looks up sixteen required children in order and either constructs the binding or
 * throws, naming the first missing ID. Several inputs come as an edit view plus its enclosing
 * TextInputLayout, and both members of each pair are bound separately.
 */
package com.alletro.zive.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.alletro.zive.R;

/**
 * All sixteen child fields are final and non-null once bind returns, so callers need no null
 * checks on them.
 */
public final class FragmentUpdateUserInformationBinding implements ViewBinding {
  /**
   * Private and returned through getRoot as a LinearLayout.
   */
  @NonNull
  private final LinearLayout rootView;

  /**
   * Typed as ImageButton for this layout. The same backButton ID is bound as a plain Button in the
   * settings binding, so each layout's view class must match its own declaration.
   */
  @NonNull
  public final ImageButton backButton;

  @NonNull
  public final LinearLayout buttonLayout;

  @NonNull
  public final Button continueButton;

  @NonNull
  public final Button skipButton;

  /**
   * Field names follow the layout IDs.
   */
  @NonNull
  public final TextInputLayout textInputLayoutDateOfBirth;

  /**
   * Wraps the drop-down held in textViewSex; bind requires both the wrapper and the inner view.
   */
  @NonNull
  public final TextInputLayout textInputLayoutDropdownSex;

  @NonNull
  public final TextInputEditText textViewDateOfBirth;

  @NonNull
  public final TextView textViewError;

  @NonNull
  public final TextInputEditText textViewHeight;

  @NonNull
  public final TextInputLayout textViewHeightLeyout;

  @NonNull
  public final TextInputEditText textViewName;

  /**
   * An AutoCompleteTextView rather than a TextInputEditText, unlike the other entry fields in this
   * form.
   */
  @NonNull
  public final AutoCompleteTextView textViewSex;

  @NonNull
  public final TextInputEditText textViewSurname;

  @NonNull
  public final TextInputEditText textViewWeight;

  @NonNull
  public final TextInputLayout textViewWeightLeyout;

  /**
   * Stores the looked-up views as given. Argument order follows the lookup order in bind, which
   * must stay in step with this parameter list.
   */
  private FragmentUpdateUserInformationBinding(@NonNull LinearLayout rootView,
      @NonNull ImageButton backButton, @NonNull LinearLayout buttonLayout,
      @NonNull Button continueButton, @NonNull Button skipButton,
      @NonNull TextInputLayout textInputLayoutDateOfBirth,
      @NonNull TextInputLayout textInputLayoutDropdownSex,
      @NonNull TextInputEditText textViewDateOfBirth, @NonNull TextView textViewError,
      @NonNull TextInputEditText textViewHeight, @NonNull TextInputLayout textViewHeightLeyout,
      @NonNull TextInputEditText textViewName, @NonNull AutoCompleteTextView textViewSex,
      @NonNull TextInputEditText textViewSurname, @NonNull TextInputEditText textViewWeight,
      @NonNull TextInputLayout textViewWeightLeyout) {
    this.rootView = rootView;
    this.backButton = backButton;
    this.buttonLayout = buttonLayout;
    this.continueButton = continueButton;
    this.skipButton = skipButton;
    this.textInputLayoutDateOfBirth = textInputLayoutDateOfBirth;
    this.textInputLayoutDropdownSex = textInputLayoutDropdownSex;
    this.textViewDateOfBirth = textViewDateOfBirth;
    this.textViewError = textViewError;
    this.textViewHeight = textViewHeight;
    this.textViewHeightLeyout = textViewHeightLeyout;
    this.textViewName = textViewName;
    this.textViewSex = textViewSex;
    this.textViewSurname = textViewSurname;
    this.textViewWeight = textViewWeight;
    this.textViewWeightLeyout = textViewWeightLeyout;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentUpdateUserInformationBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates with no parent and no attachment; the caller adds the root wherever it is needed.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentUpdateUserInformationBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is kept false so the returned view is the layout root. The parent, when
    // non-null, only supplies layout params.
    View root = inflater.inflate(R.layout.fragment_update_user_information, parent, false);
    // When attachToParent is true, parent must not be null, or addView throws
    // NullPointerException.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentUpdateUserInformationBinding bind(@NonNull View rootView) {
    // Looks up each required child view; the first missing one is reported by its resource name.
    int id;
    missingId: {
      id = R.id.backButton;
      // findChildViewById returns null when no view beneath rootView has this ID. A found view of
      // the wrong class throws ClassCastException on this assignment rather than returning null.
      ImageButton backButton = ViewBindings.findChildViewById(rootView, id);
      if (backButton == null) {
        break missingId;
      }

      id = R.id.buttonLayout;
      LinearLayout buttonLayout = ViewBindings.findChildViewById(rootView, id);
      if (buttonLayout == null) {
        break missingId;
      }

      id = R.id.continueButton;
      Button continueButton = ViewBindings.findChildViewById(rootView, id);
      if (continueButton == null) {
        break missingId;
      }

      id = R.id.skipButton;
      Button skipButton = ViewBindings.findChildViewById(rootView, id);
      if (skipButton == null) {
        break missingId;
      }

      id = R.id.textInputLayoutDateOfBirth;
      // The lookups follow alphabetical field order, so when several views are missing the
      // earliest name is reported. For instance, with textInputLayoutDateOfBirth and
      // textViewWeight both absent, the message names textInputLayoutDateOfBirth and the later
      // twelve lookups never run.
      TextInputLayout textInputLayoutDateOfBirth = ViewBindings.findChildViewById(rootView, id);
      if (textInputLayoutDateOfBirth == null) {
        break missingId;
      }

      id = R.id.textInputLayoutDropdownSex;
      TextInputLayout textInputLayoutDropdownSex = ViewBindings.findChildViewById(rootView, id);
      if (textInputLayoutDropdownSex == null) {
        break missingId;
      }

      id = R.id.textViewDateOfBirth;
      TextInputEditText textViewDateOfBirth = ViewBindings.findChildViewById(rootView, id);
      if (textViewDateOfBirth == null) {
        break missingId;
      }

      id = R.id.textViewError;
      TextView textViewError = ViewBindings.findChildViewById(rootView, id);
      if (textViewError == null) {
        break missingId;
      }

      id = R.id.textViewHeight;
      TextInputEditText textViewHeight = ViewBindings.findChildViewById(rootView, id);
      if (textViewHeight == null) {
        break missingId;
      }

      id = R.id.textViewHeightLeyout;
      TextInputLayout textViewHeightLeyout = ViewBindings.findChildViewById(rootView, id);
      if (textViewHeightLeyout == null) {
        break missingId;
      }

      id = R.id.textViewName;
      TextInputEditText textViewName = ViewBindings.findChildViewById(rootView, id);
      if (textViewName == null) {
        break missingId;
      }

      id = R.id.textViewSex;
      AutoCompleteTextView textViewSex = ViewBindings.findChildViewById(rootView, id);
      if (textViewSex == null) {
        break missingId;
      }

      id = R.id.textViewSurname;
      TextInputEditText textViewSurname = ViewBindings.findChildViewById(rootView, id);
      if (textViewSurname == null) {
        break missingId;
      }

      id = R.id.textViewWeight;
      TextInputEditText textViewWeight = ViewBindings.findChildViewById(rootView, id);
      if (textViewWeight == null) {
        break missingId;
      }

      id = R.id.textViewWeightLeyout;
      TextInputLayout textViewWeightLeyout = ViewBindings.findChildViewById(rootView, id);
      if (textViewWeightLeyout == null) {
        break missingId;
      }

      // The cast requires a LinearLayout root; a layout with another root class throws
      // ClassCastException here.
      return new FragmentUpdateUserInformationBinding((LinearLayout) rootView, backButton,
          buttonLayout, continueButton, skipButton, textInputLayoutDateOfBirth,
          textInputLayoutDropdownSex, textViewDateOfBirth, textViewError, textViewHeight,
          textViewHeightLeyout, textViewName, textViewSex, textViewSurname, textViewWeight,
          textViewWeightLeyout);
    }
    // Execution arrives here only via a break, with id naming the failed lookup, which
    // getResourceName expands into the full resource name for the exception text.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
