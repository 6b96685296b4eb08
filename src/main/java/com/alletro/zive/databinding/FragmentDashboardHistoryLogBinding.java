/*
 * Binds the history-log layout to typed fields. inflate builds the view tree from the layout
 * resource, and bind looks up the three required text views by id beneath the root, throwing at
 * once if any is absent. Callers then reach the views through the public fields and the root
 * through getRoot.
 */
package com.alletro.zive.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.alletro.zive.R;

public final class FragmentDashboardHistoryLogBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView filename;

  @NonNull
  public final TextView size;

  @NonNull
  public final TextView timestamp;

  private FragmentDashboardHistoryLogBinding(@NonNull LinearLayout rootView,
      @NonNull TextView filename, @NonNull TextView size, @NonNull TextView timestamp) {
    this.rootView = rootView;
    this.filename = filename;
    this.size = size;
    this.timestamp = timestamp;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentDashboardHistoryLogBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentDashboardHistoryLogBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The view is inflated unattached and added afterwards only when asked; attachToParent true
    // therefore requires a non-null parent.
    View root = inflater.inflate(R.layout.fragment_dashboard_history_log, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentDashboardHistoryLogBinding bind(@NonNull View rootView) {
    // id holds the id currently being looked up, so the code after the labeled block can name the
    // missing view. For example, if filename and size are found but timestamp is not, id is
    // R.id.timestamp when the block is left.
    int id;
    missingId: {
      id = R.id.filename;
      TextView filename = ViewBindings.findChildViewById(rootView, id);
      if (filename == null) {
        break missingId;
      }

      id = R.id.size;
      TextView size = ViewBindings.findChildViewById(rootView, id);
      if (size == null) {
        break missingId;
      }

      id = R.id.timestamp;
      TextView timestamp = ViewBindings.findChildViewById(rootView, id);
      if (timestamp == null) {
        break missingId;
      }

      // The cast requires the layout's top element to be a LinearLayout; any other root type
      // throws ClassCastException.
      return new FragmentDashboardHistoryLogBinding((LinearLayout) rootView, filename, size,
          timestamp);
    }
    // getResourceName turns the numeric id into its "package:type/name" form for the error
    // message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
