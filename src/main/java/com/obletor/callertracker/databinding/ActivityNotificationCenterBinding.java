/*
 * Binds the activity_notification_center layout to typed view fields. inflate turns the layout
 * into a view tree and hands its root to bind, which resolves each required descendant by ID and
 * constructs the binding, or throws NullPointerException with the resource name of the first ID
 * not found. The root must be a LinearLayout; it fills both rootView and notificationsRoot because
 * it carries that ID itself and cannot be found by the child search.
 */
package com.obletor.callertracker.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.appbar.MaterialToolbar;
import com.obletor.callertracker.R;

public final class ActivityNotificationCenterBinding implements ViewBinding {
  /**
   * Same instance as notificationsRoot, since bind casts one root view for both parameters.
   */
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final ScrollView notificationsEmpty;

  @NonNull
  public final TextView notificationsEmptyBody;

  @NonNull
  public final ImageView notificationsEmptyIcon;

  @NonNull
  public final TextView notificationsEmptyTitle;

  @NonNull
  public final RecyclerView notificationsRecycler;

  @NonNull
  public final LinearLayout notificationsRoot;

  @NonNull
  public final LinearLayout notificationsSkeleton;

  @NonNull
  public final MaterialToolbar toolbar;

  /**
   * Reachable only from bind, after it has confirmed every argument is non-null.
   */
  private ActivityNotificationCenterBinding(@NonNull LinearLayout rootView,
      @NonNull ScrollView notificationsEmpty, @NonNull TextView notificationsEmptyBody,
      @NonNull ImageView notificationsEmptyIcon, @NonNull TextView notificationsEmptyTitle,
      @NonNull RecyclerView notificationsRecycler, @NonNull LinearLayout notificationsRoot,
      @NonNull LinearLayout notificationsSkeleton, @NonNull MaterialToolbar toolbar) {
    this.rootView = rootView;
    this.notificationsEmpty = notificationsEmpty;
    this.notificationsEmptyBody = notificationsEmptyBody;
    this.notificationsEmptyIcon = notificationsEmptyIcon;
    this.notificationsEmptyTitle = notificationsEmptyTitle;
    this.notificationsRecycler = notificationsRecycler;
    this.notificationsRoot = notificationsRoot;
    this.notificationsSkeleton = notificationsSkeleton;
    this.toolbar = toolbar;
  }

  /**
   * Returns the concrete LinearLayout root, sparing callers a cast from View.
   */
  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  /**
   * No parent means no container builds layout params for the root, so its layout_ attributes are
   * not applied.
   */
  @NonNull
  public static ActivityNotificationCenterBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * If attachToParent is true, parent has to be non-null because addView is called on it.
   */
  @NonNull
  public static ActivityNotificationCenterBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Attachment is always false here so that inflate returns the layout's own root, not the
    // parent, which bind must receive.
    View root = inflater.inflate(R.layout.activity_notification_center, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityNotificationCenterBinding bind(@NonNull View rootView) {
    // Looks up each required view in turn; the first one missing breaks out to report its ID.
    int id;
    // Each success returns inside the block; leaving it means id names the lookup that failed.
    missingId: {
      id = R.id.notificationsEmpty;
      ScrollView notificationsEmpty = ViewBindings.findChildViewById(rootView, id);
      if (notificationsEmpty == null) {
        break missingId;
      }

      id = R.id.notificationsEmptyBody;
      TextView notificationsEmptyBody = ViewBindings.findChildViewById(rootView, id);
      if (notificationsEmptyBody == null) {
        break missingId;
      }

      id = R.id.notificationsEmptyIcon;
      ImageView notificationsEmptyIcon = ViewBindings.findChildViewById(rootView, id);
      if (notificationsEmptyIcon == null) {
        break missingId;
      }

      id = R.id.notificationsEmptyTitle;
      TextView notificationsEmptyTitle = ViewBindings.findChildViewById(rootView, id);
      if (notificationsEmptyTitle == null) {
        break missingId;
      }

      id = R.id.notificationsRecycler;
      RecyclerView notificationsRecycler = ViewBindings.findChildViewById(rootView, id);
      if (notificationsRecycler == null) {
        break missingId;
      }

      // The root holds this ID and the child search skips the root, so it is cast; a
      // non-LinearLayout root fails here with ClassCastException, after the five lookups above.
      LinearLayout notificationsRoot = (LinearLayout) rootView;

      id = R.id.notificationsSkeleton;
      LinearLayout notificationsSkeleton = ViewBindings.findChildViewById(rootView, id);
      if (notificationsSkeleton == null) {
        break missingId;
      }

      id = R.id.toolbar;
      MaterialToolbar toolbar = ViewBindings.findChildViewById(rootView, id);
      if (toolbar == null) {
        break missingId;
      }

      // Keep arguments in constructor order: the two LinearLayouts and two TextViews share types,
      // so a swap compiles but binds the wrong views.
      return new ActivityNotificationCenterBinding((LinearLayout) rootView, notificationsEmpty,
          notificationsEmptyBody, notificationsEmptyIcon, notificationsEmptyTitle,
          notificationsRecycler, notificationsRoot, notificationsSkeleton, toolbar);
    }
    // Yields the package:id/name form, so a missing toolbar reports a name ending in id/toolbar.
    String missingId = rootView.getResources().getResourceName(id);
    // bind either returns a binding with every field set or throws here; it never returns null.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
