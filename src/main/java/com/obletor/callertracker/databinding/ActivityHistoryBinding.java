/*
 * Binds the activity_history layout to typed fields. inflate builds the view tree and passes it to
 * bind, which finds the seven required children under the root in a fixed order. bind then hands
 * them, with the root, to the private constructor, and the fields are final and set once. A
 * missing child fails with its resource name, and a root of the wrong type fails on the cast only
 * after every child was found.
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

/**
 * Typed handles to the views of R.layout.activity_history: the toolbar, the list, its skeleton and
 * the empty state. The root must be a LinearLayout.
 */
public final class ActivityHistoryBinding implements ViewBinding {
  /**
   * Kept private; callers reach it through getRoot.
   */
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final ScrollView emptyGroup;

  @NonNull
  public final ImageView emptyIcon;

  @NonNull
  public final TextView emptyText;

  @NonNull
  public final TextView emptyTitleText;

  @NonNull
  public final RecyclerView historyRecycler;

  @NonNull
  public final LinearLayout historySkeleton;

  @NonNull
  public final MaterialToolbar toolbar;

  /**
   * Only bind calls this, after every lookup succeeded, so no field is ever null.
   */
  private ActivityHistoryBinding(@NonNull LinearLayout rootView, @NonNull ScrollView emptyGroup,
      @NonNull ImageView emptyIcon, @NonNull TextView emptyText, @NonNull TextView emptyTitleText,
      @NonNull RecyclerView historyRecycler, @NonNull LinearLayout historySkeleton,
      @NonNull MaterialToolbar toolbar) {
    this.rootView = rootView;
    this.emptyGroup = emptyGroup;
    this.emptyIcon = emptyIcon;
    this.emptyText = emptyText;
    this.emptyTitleText = emptyTitleText;
    this.historyRecycler = historyRecycler;
    this.historySkeleton = historySkeleton;
    this.toolbar = toolbar;
  }

  /**
   * Returns the root this binding was made from, typed as LinearLayout rather than View.
   */
  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  /**
   * Inflates with no parent, so the root's layout params from the XML are dropped and the view is
   * left unattached.
   */
  @NonNull
  public static ActivityHistoryBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityHistoryBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent only supplies layout params for the root; attaching happens below. A null parent
    // with attachToParent true throws on addView.
    View root = inflater.inflate(R.layout.activity_history, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * Also works on a view inflated elsewhere, as long as it holds every required id.
   */
  @NonNull
  public static ActivityHistoryBinding bind(@NonNull View rootView) {
    // Leaves the block at the first missing view, with id naming it.
    int id;
    // The labeled block stands in for early returns: each miss breaks out with id set, and only a
    // complete set of children reaches the return.
    missingId: {
      id = R.id.emptyGroup;
      ScrollView emptyGroup = ViewBindings.findChildViewById(rootView, id);
      if (emptyGroup == null) {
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

      id = R.id.emptyTitleText;
      TextView emptyTitleText = ViewBindings.findChildViewById(rootView, id);
      if (emptyTitleText == null) {
        break missingId;
      }

      id = R.id.historyRecycler;
      RecyclerView historyRecycler = ViewBindings.findChildViewById(rootView, id);
      if (historyRecycler == null) {
        break missingId;
      }

      id = R.id.historySkeleton;
      LinearLayout historySkeleton = ViewBindings.findChildViewById(rootView, id);
      if (historySkeleton == null) {
        break missingId;
      }

      id = R.id.toolbar;
      MaterialToolbar toolbar = ViewBindings.findChildViewById(rootView, id);
      if (toolbar == null) {
        break missingId;
      }

      // The cast throws ClassCastException if the root is some other view type.
      return new ActivityHistoryBinding((LinearLayout) rootView, emptyGroup, emptyIcon, emptyText,
          emptyTitleText, historyRecycler, historySkeleton, toolbar);
    }
    // id holds the last id tried, so if historyRecycler is absent the message names it, even
    // though the four views before it were found.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
