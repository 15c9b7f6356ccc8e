/*
 * Inflates the sheet_post_save layout under a NestedScrollView root and binds its two buttons,
 * drag handle and two text views. Both inflate overloads funnel into bind. bind checks the
 * children in field order and stops at the first one missing, throwing a NullPointerException that
 * names it. Only a fully resolved tree yields a binding, so every public field is non-null
 * afterwards.
 */
package com.obletor.callertracker.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.widget.NestedScrollView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.bottomsheet.BottomSheetDragHandleView;
import com.google.android.material.button.MaterialButton;
import com.obletor.callertracker.R;

public final class SheetPostSaveBinding implements ViewBinding {
  @NonNull
  private final NestedScrollView rootView;

  @NonNull
  public final MaterialButton buttonDone;

  @NonNull
  public final MaterialButton buttonQuickActions;

  @NonNull
  public final BottomSheetDragHandleView dragHandle;

  @NonNull
  public final TextView textDetail;

  @NonNull
  public final TextView textTitle;

  private SheetPostSaveBinding(@NonNull NestedScrollView rootView,
      @NonNull MaterialButton buttonDone, @NonNull MaterialButton buttonQuickActions,
      @NonNull BottomSheetDragHandleView dragHandle, @NonNull TextView textDetail,
      @NonNull TextView textTitle) {
    this.rootView = rootView;
    this.buttonDone = buttonDone;
    this.buttonQuickActions = buttonQuickActions;
    this.dragHandle = dragHandle;
    this.textDetail = textDetail;
    this.textTitle = textTitle;
  }

  @Override
  @NonNull
  public NestedScrollView getRoot() {
    return rootView;
  }

  @NonNull
  public static SheetPostSaveBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static SheetPostSaveBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The inflater is told not to attach, so the returned view is the layout root that bind
    // expects. When attaching is requested, parent must be non-null.
    View root = inflater.inflate(R.layout.sheet_post_save, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static SheetPostSaveBinding bind(@NonNull View rootView) {
    int id;
    // Assigning id before each lookup keeps the failing ID available after break. Reordering these
    // steps changes which ID is reported when more than one view is missing.
    missingId: {
      id = R.id.buttonDone;
      MaterialButton buttonDone = ViewBindings.findChildViewById(rootView, id);
      if (buttonDone == null) {
        break missingId;
      }

      id = R.id.buttonQuickActions;
      MaterialButton buttonQuickActions = ViewBindings.findChildViewById(rootView, id);
      if (buttonQuickActions == null) {
        break missingId;
      }

      id = R.id.dragHandle;
      BottomSheetDragHandleView dragHandle = ViewBindings.findChildViewById(rootView, id);
      if (dragHandle == null) {
        break missingId;
      }

      id = R.id.textDetail;
      TextView textDetail = ViewBindings.findChildViewById(rootView, id);
      if (textDetail == null) {
        break missingId;
      }

      id = R.id.textTitle;
      TextView textTitle = ViewBindings.findChildViewById(rootView, id);
      if (textTitle == null) {
        break missingId;
      }

      // The root is cast to NestedScrollView; a different root type throws ClassCastException.
      return new SheetPostSaveBinding((NestedScrollView) rootView, buttonDone, buttonQuickActions,
          dragHandle, textDetail, textTitle);
    }
    // getResourceName converts the integer ID into its resource name for the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
