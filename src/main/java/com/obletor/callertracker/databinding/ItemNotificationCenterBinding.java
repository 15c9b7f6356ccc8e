/*
 * Inflates the item_notification_center layout and keeps typed references to its views so that
 * callers read fields instead of searching the tree. Both inflate overloads end in bind. bind
 * looks up each required child by ID and either throws for the first one that is absent or builds
 * a binding whose fields never change. The root LinearLayout is returned by getRoot() and is also
 * exposed as notificationRow.
 */
package com.obletor.callertracker.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.obletor.callertracker.R;

public final class ItemNotificationCenterBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView notificationBody;

  @NonNull
  public final ImageView notificationIcon;

  @NonNull
  public final LinearLayout notificationRow;

  @NonNull
  public final TextView notificationTime;

  @NonNull
  public final TextView notificationTitle;

  @NonNull
  public final View notificationUnreadDot;

  private ItemNotificationCenterBinding(@NonNull LinearLayout rootView,
      @NonNull TextView notificationBody, @NonNull ImageView notificationIcon,
      @NonNull LinearLayout notificationRow, @NonNull TextView notificationTime,
      @NonNull TextView notificationTitle, @NonNull View notificationUnreadDot) {
    this.rootView = rootView;
    this.notificationBody = notificationBody;
    this.notificationIcon = notificationIcon;
    this.notificationRow = notificationRow;
    this.notificationTime = notificationTime;
    this.notificationTitle = notificationTitle;
    this.notificationUnreadDot = notificationUnreadDot;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemNotificationCenterBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemNotificationCenterBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Attachment is always declined here and done by hand below, so bind receives the inflated
    // root and not the parent. Passing parent still lets the inflater build layout params that fit
    // it.
    View root = inflater.inflate(R.layout.item_notification_center, parent, false);
    // parent must be non-null when attachToParent is true, because addView is called on it
    // directly.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemNotificationCenterBinding bind(@NonNull View rootView) {
    int id;
    // Each step stores the ID in id before its lookup, so a break leaves id naming the view that
    // was not found. Checks run in field order, so when several views are missing only the first
    // is reported.
    missingId: {
      id = R.id.notificationBody;
      TextView notificationBody = ViewBindings.findChildViewById(rootView, id);
      if (notificationBody == null) {
        break missingId;
      }

      id = R.id.notificationIcon;
      ImageView notificationIcon = ViewBindings.findChildViewById(rootView, id);
      if (notificationIcon == null) {
        break missingId;
      }

      // The row is the root itself, which findChildViewById does not search, so it is obtained by
      // a cast. A root that is not a LinearLayout throws ClassCastException.
      LinearLayout notificationRow = (LinearLayout) rootView;

      id = R.id.notificationTime;
      TextView notificationTime = ViewBindings.findChildViewById(rootView, id);
      if (notificationTime == null) {
        break missingId;
      }

      id = R.id.notificationTitle;
      TextView notificationTitle = ViewBindings.findChildViewById(rootView, id);
      if (notificationTitle == null) {
        break missingId;
      }

      id = R.id.notificationUnreadDot;
      View notificationUnreadDot = ViewBindings.findChildViewById(rootView, id);
      if (notificationUnreadDot == null) {
        break missingId;
      }

      return new ItemNotificationCenterBinding((LinearLayout) rootView, notificationBody,
          notificationIcon, notificationRow, notificationTime, notificationTitle,
          notificationUnreadDot);
    }
    // The numeric ID is turned into its resource name so the exception message is readable.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
