/*
 * Binds the activity_connected_device layout, whose ConstraintLayout root holds a toolbar, a
 * floating action button, a GraphViewContainer, text views for battery voltage and heart rate, and
 * layouts for telemetry and sensor contact status. inflate creates the view tree and hands the
 * root to bind. bind resolves each child by id, stopping at the first one not found and throwing
 * with its resource name. A finished binding holds the root twice: as rootView behind getRoot, and
 * as the public connectedDevice field.
 */
package com.alletro.zive.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.alletro.zive.R;
import com.alletro.zive.graph.GraphViewContainer;

/**
 * Exposes nine public view fields plus the private root. Each is set once in the constructor and
 * is non-null on any instance bind returns.
 */
public final class ActivityConnectedDeviceBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final TextView batteryVoltageTextView;

  @NonNull
  public final ConstraintLayout connectedDevice;

  @NonNull
  public final FloatingActionButton fab;

  @NonNull
  public final GraphViewContainer graphViewContainer;

  @NonNull
  public final TextView heartRateTextView;

  @NonNull
  public final ConstraintLayout sensorContactStatusLayout;

  @NonNull
  public final ImageView sensorContactStatusView;

  @NonNull
  public final ConstraintLayout telemetriesLayout;

  @NonNull
  public final Toolbar toolbar;

  private ActivityConnectedDeviceBinding(@NonNull ConstraintLayout rootView,
      @NonNull TextView batteryVoltageTextView, @NonNull ConstraintLayout connectedDevice,
      @NonNull FloatingActionButton fab, @NonNull GraphViewContainer graphViewContainer,
      @NonNull TextView heartRateTextView, @NonNull ConstraintLayout sensorContactStatusLayout,
      @NonNull ImageView sensorContactStatusView, @NonNull ConstraintLayout telemetriesLayout,
      @NonNull Toolbar toolbar) {
    this.rootView = rootView;
    this.batteryVoltageTextView = batteryVoltageTextView;
    this.connectedDevice = connectedDevice;
    this.fab = fab;
    this.graphViewContainer = graphViewContainer;
    this.heartRateTextView = heartRateTextView;
    this.sensorContactStatusLayout = sensorContactStatusLayout;
    this.sensorContactStatusView = sensorContactStatusView;
    this.telemetriesLayout = telemetriesLayout;
    this.toolbar = toolbar;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityConnectedDeviceBinding inflate(@NonNull LayoutInflater inflater) {
    // Same as inflating with no parent and no attach, so the caller must place the returned root
    // in a window or container.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityConnectedDeviceBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToParent is honoured by the addView below, not by the inflater. A null parent with
    // attachToParent true therefore fails at that call.
    View root = inflater.inflate(R.layout.activity_connected_device, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityConnectedDeviceBinding bind(@NonNull View rootView) {
    // Any missing view breaks out to the error below with its id.
    int id;
    missingId: {
      id = R.id.batteryVoltageTextView;
      TextView batteryVoltageTextView = ViewBindings.findChildViewById(rootView, id);
      if (batteryVoltageTextView == null) {
        break missingId;
      }

      // No lookup is made for connectedDevice, because the root itself is used by casting
      // rootView. This step has no null case, so id is not updated for it.
      ConstraintLayout connectedDevice = (ConstraintLayout) rootView;

      id = R.id.fab;
      FloatingActionButton fab = ViewBindings.findChildViewById(rootView, id);
      if (fab == null) {
        break missingId;
      }

      id = R.id.graphViewContainer;
      // The lookup is generic, so the result is cast to GraphViewContainer on assignment. A view
      // with this id but of another type throws ClassCastException instead of breaking out.
      GraphViewContainer graphViewContainer = ViewBindings.findChildViewById(rootView, id);
      if (graphViewContainer == null) {
        break missingId;
      }

      id = R.id.heartRateTextView;
      TextView heartRateTextView = ViewBindings.findChildViewById(rootView, id);
      if (heartRateTextView == null) {
        break missingId;
      }

      id = R.id.sensorContactStatusLayout;
      ConstraintLayout sensorContactStatusLayout = ViewBindings.findChildViewById(rootView, id);
      if (sensorContactStatusLayout == null) {
        break missingId;
      }

      id = R.id.sensorContactStatusView;
      ImageView sensorContactStatusView = ViewBindings.findChildViewById(rootView, id);
      if (sensorContactStatusView == null) {
        break missingId;
      }

      id = R.id.telemetriesLayout;
      ConstraintLayout telemetriesLayout = ViewBindings.findChildViewById(rootView, id);
      if (telemetriesLayout == null) {
        break missingId;
      }

      id = R.id.toolbar;
      Toolbar toolbar = ViewBindings.findChildViewById(rootView, id);
      if (toolbar == null) {
        break missingId;
      }

      return new ActivityConnectedDeviceBinding((ConstraintLayout) rootView, batteryVoltageTextView,
          connectedDevice, fab, graphViewContainer, heartRateTextView, sensorContactStatusLayout,
          sensorContactStatusView, telemetriesLayout, toolbar);
    }
    // Reached only through a break, with id naming the first absent view in the order above. A
    // missing toolbar, for example, is reported only after the seven earlier lookups have
    // succeeded.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
