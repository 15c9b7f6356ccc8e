/*
 * Gives typed access to the views of the activity_settings layout. Either inflate overload builds
 * the layout and passes its root to bind, which finds each required child by id and throws on the
 * first one absent. Only then does bind call the private constructor, so every field is set once
 * and stays tied to that one view tree.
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

import com.google.android.material.appbar.MaterialToolbar;
import com.google.android.material.button.MaterialButton;
import com.obletor.callertracker.R;

public final class ActivitySettingsBinding implements ViewBinding {
  /**
   * Root of the bound tree; all the public view fields sit below it, and getRoot returns it.
   */
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final MaterialButton logoutButton;

  @NonNull
  public final TextView serverText;

  @NonNull
  public final TextView signedInAsText;

  @NonNull
  public final MaterialButton syncNowButton;

  @NonNull
  public final MaterialToolbar toolbar;

  /**
   * Private, so a binding only comes from bind, after each argument has been found.
   */
  private ActivitySettingsBinding(@NonNull LinearLayout rootView,
      @NonNull MaterialButton logoutButton, @NonNull TextView serverText,
      @NonNull TextView signedInAsText, @NonNull MaterialButton syncNowButton,
      @NonNull MaterialToolbar toolbar) {
    this.rootView = rootView;
    this.logoutButton = logoutButton;
    this.serverText = serverText;
    this.signedInAsText = signedInAsText;
    this.syncNowButton = syncNowButton;
    this.toolbar = toolbar;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivitySettingsBinding inflate(@NonNull LayoutInflater inflater) {
    // With no parent, the layout gets no parent layout params and stays detached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivitySettingsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing false and adding the view afterwards keeps root as the inflated layout itself.
    // Attaching during inflation would return the parent instead, which bind cannot use.
    View root = inflater.inflate(R.layout.activity_settings, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivitySettingsBinding bind(@NonNull View rootView) {
    // Leaves the block at the first missing view, with id naming it.
    int id;
    missingId: {
      id = R.id.logoutButton;
      MaterialButton logoutButton = ViewBindings.findChildViewById(rootView, id);
      if (logoutButton == null) {
        break missingId;
      }

      id = R.id.serverText;
      TextView serverText = ViewBindings.findChildViewById(rootView, id);
      if (serverText == null) {
        break missingId;
      }

      id = R.id.signedInAsText;
      TextView signedInAsText = ViewBindings.findChildViewById(rootView, id);
      if (signedInAsText == null) {
        break missingId;
      }

      id = R.id.syncNowButton;
      MaterialButton syncNowButton = ViewBindings.findChildViewById(rootView, id);
      if (syncNowButton == null) {
        break missingId;
      }

      id = R.id.toolbar;
      MaterialToolbar toolbar = ViewBindings.findChildViewById(rootView, id);
      if (toolbar == null) {
        break missingId;
      }

      // The cast throws ClassCastException if the layout's root is not a LinearLayout.
      return new ActivitySettingsBinding((LinearLayout) rootView, logoutButton, serverText,
          signedInAsText, syncNowButton, toolbar);
    }
    // getResourceName turns the numeric id into its resource name, so the message says which view
    // the layout lacks.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
