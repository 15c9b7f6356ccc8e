/*
 * Binds the activity_leads layout to typed view fields. Both inflate overloads parse the layout
 * and pass its root to bind, which looks up every required descendant by ID and hands them to the
 * private constructor, or throws naming the first ID it cannot find. The root must be a
 * LinearLayout. It is stored twice, as rootView for getRoot and as leadsRoot, because the root
 * itself carries the leadsRoot ID and the child search never examines the root. Every field is
 * final and set once, so callers read views straight from the instance with no further lookups.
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
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.appbar.MaterialToolbar;
import com.google.android.material.button.MaterialButton;
import com.obletor.callertracker.R;

public final class ActivityLeadsBinding implements ViewBinding {
  /**
   * Holds the same LinearLayout object as leadsRoot, because bind passes a cast of one root view
   * to both constructor parameters.
   */
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final MaterialButton emptyActionButton;

  @NonNull
  public final ScrollView emptyGroup;

  @NonNull
  public final TextView emptyHintText;

  @NonNull
  public final ImageView emptyIcon;

  @NonNull
  public final TextView emptyText;

  @NonNull
  public final RecyclerView leadsRecycler;

  @NonNull
  public final LinearLayout leadsRoot;

  @NonNull
  public final LinearLayout leadsSkeleton;

  /**
   * Declared as a plain View, so whatever view class the layout puts under this ID binds without a
   * cast failure, unlike the narrower fields.
   */
  @NonNull
  public final View monitorStatusDot;

  @NonNull
  public final TextView monitorStatusText;

  @NonNull
  public final LinearLayout monitorStrip;

  @NonNull
  public final TextView pendingBadge;

  @NonNull
  public final MaterialButton restartMonitorButton;

  @NonNull
  public final SwipeRefreshLayout swipeRefresh;

  @NonNull
  public final ImageView syncStatusIcon;

  @NonNull
  public final LinearLayout syncStatusRow;

  @NonNull
  public final TextView syncStatusText;

  @NonNull
  public final MaterialToolbar toolbar;

  /**
   * Private so that instances come only from bind, which has already rejected a null for every
   * argument before calling this.
   */
  private ActivityLeadsBinding(@NonNull LinearLayout rootView,
      @NonNull MaterialButton emptyActionButton, @NonNull ScrollView emptyGroup,
      @NonNull TextView emptyHintText, @NonNull ImageView emptyIcon, @NonNull TextView emptyText,
      @NonNull RecyclerView leadsRecycler, @NonNull LinearLayout leadsRoot,
      @NonNull LinearLayout leadsSkeleton, @NonNull View monitorStatusDot,
      @NonNull TextView monitorStatusText, @NonNull LinearLayout monitorStrip,
      @NonNull TextView pendingBadge, @NonNull MaterialButton restartMonitorButton,
      @NonNull SwipeRefreshLayout swipeRefresh, @NonNull ImageView syncStatusIcon,
      @NonNull LinearLayout syncStatusRow, @NonNull TextView syncStatusText,
      @NonNull MaterialToolbar toolbar) {
    this.rootView = rootView;
    this.emptyActionButton = emptyActionButton;
    this.emptyGroup = emptyGroup;
    this.emptyHintText = emptyHintText;
    this.emptyIcon = emptyIcon;
    this.emptyText = emptyText;
    this.leadsRecycler = leadsRecycler;
    this.leadsRoot = leadsRoot;
    this.leadsSkeleton = leadsSkeleton;
    this.monitorStatusDot = monitorStatusDot;
    this.monitorStatusText = monitorStatusText;
    this.monitorStrip = monitorStrip;
    this.pendingBadge = pendingBadge;
    this.restartMonitorButton = restartMonitorButton;
    this.swipeRefresh = swipeRefresh;
    this.syncStatusIcon = syncStatusIcon;
    this.syncStatusRow = syncStatusRow;
    this.syncStatusText = syncStatusText;
    this.toolbar = toolbar;
  }

  /**
   * Narrows ViewBinding's View return type to LinearLayout, so callers get the concrete root type
   * without casting.
   */
  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  /**
   * With no parent, LayoutInflater has no container to build layout params from, so the root's
   * layout_ attributes are not turned into params.
   */
  @NonNull
  public static ActivityLeadsBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * When attachToParent is true, parent must be non-null, because addView is called on it.
   */
  @NonNull
  public static ActivityLeadsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Always passes false here: with true, LayoutInflater returns the parent instead of the
    // inflated root, and bind would then search the wrong tree. Passing the parent still lets it
    // build the root's layout params before the explicit addView below.
    View root = inflater.inflate(R.layout.activity_leads, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityLeadsBinding bind(@NonNull View rootView) {
    // Looks up each required view in turn; the first one missing breaks out to report its ID.
    int id;
    // Every successful path returns from inside this block, so falling out of it means id still
    // holds the ID of the lookup that just failed.
    missingId: {
      id = R.id.emptyActionButton;
      MaterialButton emptyActionButton = ViewBindings.findChildViewById(rootView, id);
      if (emptyActionButton == null) {
        break missingId;
      }

      id = R.id.emptyGroup;
      ScrollView emptyGroup = ViewBindings.findChildViewById(rootView, id);
      if (emptyGroup == null) {
        break missingId;
      }

      id = R.id.emptyHintText;
      TextView emptyHintText = ViewBindings.findChildViewById(rootView, id);
      if (emptyHintText == null) {
        break missingId;
      }

      id = R.id.emptyIcon;
      ImageView emptyIcon = ViewBindings.findChildViewById(rootView, id);
      if (emptyIcon == null) {
        break missingId;
      }

      id = R.id.emptyText;
      TextView emptyText = ViewBindings.findChildViewById(rootView, id);
      if (emptyText == null) {
        break missingId;
      }

      id = R.id.leadsRecycler;
      RecyclerView leadsRecycler = ViewBindings.findChildViewById(rootView, id);
      if (leadsRecycler == null) {
        break missingId;
      }

      // The root carries this ID, and findChildViewById searches only below the root, so the root
      // is cast instead of looked up. A root that is not a LinearLayout throws ClassCastException
      // here, but only after the six lookups above have succeeded.
      LinearLayout leadsRoot = (LinearLayout) rootView;

      id = R.id.leadsSkeleton;
      LinearLayout leadsSkeleton = ViewBindings.findChildViewById(rootView, id);
      if (leadsSkeleton == null) {
        break missingId;
      }

      id = R.id.monitorStatusDot;
      View monitorStatusDot = ViewBindings.findChildViewById(rootView, id);
      if (monitorStatusDot == null) {
        break missingId;
      }

      id = R.id.monitorStatusText;
      TextView monitorStatusText = ViewBindings.findChildViewById(rootView, id);
      if (monitorStatusText == null) {
        break missingId;
      }

      id = R.id.monitorStrip;
      LinearLayout monitorStrip = ViewBindings.findChildViewById(rootView, id);
      if (monitorStrip == null) {
        break missingId;
      }

      id = R.id.pendingBadge;
      TextView pendingBadge = ViewBindings.findChildViewById(rootView, id);
      if (pendingBadge == null) {
        break missingId;
      }

      id = R.id.restartMonitorButton;
      MaterialButton restartMonitorButton = ViewBindings.findChildViewById(rootView, id);
      if (restartMonitorButton == null) {
        break missingId;
      }

      id = R.id.swipeRefresh;
      SwipeRefreshLayout swipeRefresh = ViewBindings.findChildViewById(rootView, id);
      if (swipeRefresh == null) {
        break missingId;
      }

      id = R.id.syncStatusIcon;
      ImageView syncStatusIcon = ViewBindings.findChildViewById(rootView, id);
      if (syncStatusIcon == null) {
        break missingId;
      }

      id = R.id.syncStatusRow;
      LinearLayout syncStatusRow = ViewBindings.findChildViewById(rootView, id);
      if (syncStatusRow == null) {
        break missingId;
      }

      id = R.id.syncStatusText;
      TextView syncStatusText = ViewBindings.findChildViewById(rootView, id);
      if (syncStatusText == null) {
        break missingId;
      }

      id = R.id.toolbar;
      MaterialToolbar toolbar = ViewBindings.findChildViewById(rootView, id);
      if (toolbar == null) {
        break missingId;
      }

      // Arguments must follow the constructor's parameter order exactly; many share a type, such
      // as the four TextViews, so a swap would still compile and bind the wrong views.
      return new ActivityLeadsBinding((LinearLayout) rootView, emptyActionButton, emptyGroup,
          emptyHintText, emptyIcon, emptyText, leadsRecycler, leadsRoot, leadsSkeleton,
          monitorStatusDot, monitorStatusText, monitorStrip, pendingBadge, restartMonitorButton,
          swipeRefresh, syncStatusIcon, syncStatusRow, syncStatusText, toolbar);
    }
    // getResourceName returns the full package:type/entry form, so a missing toolbar yields a
    // message ending in id/toolbar.
    String missingId = rootView.getResources().getResourceName(id);
    // bind never returns null: it either returns a binding with every field set or throws here.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
