/*
 * Binds item_context_timeline_header, a LinearLayout whose only bound child is the group label
 * text. inflate builds the tree and calls bind, which resolves that single label and constructs
 * the binding or throws a NullPointerException naming the missing id.
 */
package com.obletor.callertracker.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.obletor.callertracker.R;

public final class ItemContextTimelineHeaderBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView timelineGroupLabel;

  private ItemContextTimelineHeaderBinding(@NonNull LinearLayout rootView,
      @NonNull TextView timelineGroupLabel) {
    this.rootView = rootView;
    this.timelineGroupLabel = timelineGroupLabel;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemContextTimelineHeaderBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemContextTimelineHeaderBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent is given to the inflater only for layout params; when attachToParent is true,
    // addView below attaches the root and needs a non-null parent.
    View root = inflater.inflate(R.layout.item_context_timeline_header, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemContextTimelineHeaderBinding bind(@NonNull View rootView) {
    // With a single lookup there is no labelled block; id is assigned once, so a failure always
    // reports com.obletor.callertracker:id/timelineGroupLabel.
    int id = R.id.timelineGroupLabel;
    TextView timelineGroupLabel = ViewBindings.findChildViewById(rootView, id);
    if (timelineGroupLabel == null) {
      String missingId = rootView.getResources().getResourceName(id);
      throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }

    // The root must be a LinearLayout, or this cast throws ClassCastException after the label
    // lookup succeeds.
    return new ItemContextTimelineHeaderBinding((LinearLayout) rootView, timelineGroupLabel);
  }
}
