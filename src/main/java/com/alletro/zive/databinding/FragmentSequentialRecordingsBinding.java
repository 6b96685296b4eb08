/*
 * Binds the views of the fragment_sequential_recordings layout to typed fields so callers reach
 * them without their own ID lookups. Callers start from an inflate overload, which inflates the
 * layout and passes its root to bind, or call bind on a root they already hold. bind looks up the
 * eight required children in a fixed order. It then either builds the binding through the private
 * constructor or throws, naming the first absent ID. Once construction ends, the root and all
 * eight child references stay fixed.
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
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.button.MaterialButton;
import com.alletro.zive.R;

/**
 * The constructor is private and bind is the only caller shown, so every field refers to a view
 * that was found in the tree at bind time.
 */
public final class FragmentSequentialRecordingsBinding implements ViewBinding {
  /**
   * Kept private and reached through getRoot, whose return type narrows View to ConstraintLayout.
   */
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final MaterialButton goBackButton;

  @NonNull
  public final MaterialButton goForwardButton;

  @NonNull
  public final LinearLayout linearLayout;

  @NonNull
  public final ProgressBar loadingProgressBar;

  @NonNull
  public final TextView monthTextView;

  @NonNull
  public final TextView noRecordsTextView;

  @NonNull
  public final RecyclerView sequentialRecordingRecyclerView;

  @NonNull
  public final TextView yearTextView;

  /**
   * Only stores references; null lookups were already rejected in bind, so no checks are repeated
   * here.
   */
  private FragmentSequentialRecordingsBinding(@NonNull ConstraintLayout rootView,
      @NonNull MaterialButton goBackButton, @NonNull MaterialButton goForwardButton,
      @NonNull LinearLayout linearLayout, @NonNull ProgressBar loadingProgressBar,
      @NonNull TextView monthTextView, @NonNull TextView noRecordsTextView,
      @NonNull RecyclerView sequentialRecordingRecyclerView, @NonNull TextView yearTextView) {
    this.rootView = rootView;
    this.goBackButton = goBackButton;
    this.goForwardButton = goForwardButton;
    this.linearLayout = linearLayout;
    this.loadingProgressBar = loadingProgressBar;
    this.monthTextView = monthTextView;
    this.noRecordsTextView = noRecordsTextView;
    this.sequentialRecordingRecyclerView = sequentialRecordingRecyclerView;
    this.yearTextView = yearTextView;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentSequentialRecordingsBinding inflate(@NonNull LayoutInflater inflater) {
    // With no parent, the root gets no layout params from a container and is attached nowhere.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentSequentialRecordingsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing parent while attachToRoot is false lets the inflater build layout params for the
    // root from that parent without adding it yet.
    View root = inflater.inflate(R.layout.fragment_sequential_recordings, parent, false);
    // Attaching here rather than in the inflater keeps root as the layout's own root, because an
    // inflater that attaches returns the parent instead. When attachToParent is true, parent must
    // be non-null or addView throws NullPointerException.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentSequentialRecordingsBinding bind(@NonNull View rootView) {
    // Looks up each required child view; the first missing one is reported by its resource name.
    int id;
    missingId: {
      id = R.id.goBackButton;
      // findChildViewById searches beneath rootView and returns null when nothing has this ID. Its
      // result is cast to the declared type, so a view of another class under this ID throws
      // ClassCastException.
      MaterialButton goBackButton = ViewBindings.findChildViewById(rootView, id);
      if (goBackButton == null) {
        break missingId;
      }

      id = R.id.goForwardButton;
      MaterialButton goForwardButton = ViewBindings.findChildViewById(rootView, id);
      if (goForwardButton == null) {
        break missingId;
      }

      id = R.id.linearLayout;
      LinearLayout linearLayout = ViewBindings.findChildViewById(rootView, id);
      if (linearLayout == null) {
        break missingId;
      }

      id = R.id.loadingProgressBar;
      ProgressBar loadingProgressBar = ViewBindings.findChildViewById(rootView, id);
      if (loadingProgressBar == null) {
        break missingId;
      }

      id = R.id.monthTextView;
      TextView monthTextView = ViewBindings.findChildViewById(rootView, id);
      if (monthTextView == null) {
        break missingId;
      }

      id = R.id.noRecordsTextView;
      TextView noRecordsTextView = ViewBindings.findChildViewById(rootView, id);
      if (noRecordsTextView == null) {
        break missingId;
      }

      id = R.id.sequentialRecordingRecyclerView;
      RecyclerView sequentialRecordingRecyclerView = ViewBindings.findChildViewById(rootView, id);
      if (sequentialRecordingRecyclerView == null) {
        break missingId;
      }

      id = R.id.yearTextView;
      TextView yearTextView = ViewBindings.findChildViewById(rootView, id);
      if (yearTextView == null) {
        break missingId;
      }

      // The cast requires the layout root to be a ConstraintLayout; any other root type throws
      // ClassCastException here.
      return new FragmentSequentialRecordingsBinding((ConstraintLayout) rootView, goBackButton,
          goForwardButton, linearLayout, loadingProgressBar, monthTextView, noRecordsTextView,
          sequentialRecordingRecyclerView, yearTextView);
    }
    // This is reached only through a break, with id still holding the ID that failed. For example,
    // a tree lacking goBackButton stops at the first check and reports that ID's full resource
    // name, and the other seven are never checked.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
