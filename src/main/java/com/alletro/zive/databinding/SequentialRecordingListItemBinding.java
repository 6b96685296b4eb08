/*
 * Binds one row of the sequential_recording_list_item layout, holding a text view and a plain view
 * under a ConstraintLayout root. inflate produces the row and passes it to bind, which requires
 * both children and otherwise throws, naming the missing ID.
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

public final class SequentialRecordingListItemBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final TextView textView;

  /**
   * Typed as plain View, so any view class under this ID satisfies bind.
   */
  @NonNull
  public final View view;

  private SequentialRecordingListItemBinding(@NonNull ConstraintLayout rootView,
      @NonNull TextView textView, @NonNull View view) {
    this.rootView = rootView;
    this.textView = textView;
    this.view = view;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static SequentialRecordingListItemBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static SequentialRecordingListItemBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent, when given, only supplies layout params, and the row is attached below only when
    // requested.
    View root = inflater.inflate(R.layout.sequential_recording_list_item, parent, false);
    // A true attachToParent needs a non-null parent, or addView throws NullPointerException.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static SequentialRecordingListItemBinding bind(@NonNull View rootView) {
    // Looks up each required child view; the first missing one is reported by its resource name.
    int id;
    missingId: {
      id = R.id.textView;
      // If textView is missing, the block exits here and the view lookup is skipped.
      TextView textView = ViewBindings.findChildViewById(rootView, id);
      if (textView == null) {
        break missingId;
      }

      id = R.id.view;
      View view = ViewBindings.findChildViewById(rootView, id);
      if (view == null) {
        break missingId;
      }

      // Requires a ConstraintLayout root; another root class throws ClassCastException.
      return new SequentialRecordingListItemBinding((ConstraintLayout) rootView, textView, view);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
