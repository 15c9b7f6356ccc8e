/*
 * Holds typed references to the views of the brochures screen, built either by inflating that
 * layout or by finding each required child by ID in an existing view tree. Both inflate overloads
 * end in bind, which looks up the children in a fixed order and stops at the first one that is
 * absent. The result exposes the views as final fields and returns the outer LinearLayout as its
 * root.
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
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.obletor.callertracker.R;

public final class ActivityBrochuresBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final LinearLayout brochureList;

  @NonNull
  public final TextView emptyText;

  @NonNull
  public final TextInputEditText numberInput;

  @NonNull
  public final TextInputLayout numberLayout;

  @NonNull
  public final MaterialToolbar toolbar;

  private ActivityBrochuresBinding(@NonNull LinearLayout rootView,
      @NonNull LinearLayout brochureList, @NonNull TextView emptyText,
      @NonNull TextInputEditText numberInput, @NonNull TextInputLayout numberLayout,
      @NonNull MaterialToolbar toolbar) {
    this.rootView = rootView;
    this.brochureList = brochureList;
    this.emptyText = emptyText;
    this.numberInput = numberInput;
    this.numberLayout = numberLayout;
    this.toolbar = toolbar;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityBrochuresBinding inflate(@NonNull LayoutInflater inflater) {
    // Passes a null parent and false, so the view is created detached and gets no layout params
    // from a parent.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityBrochuresBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflates without attaching and adds the view afterward, so attachToParent true needs a
    // non-null parent for addView to be called on.
    View root = inflater.inflate(R.layout.activity_brochures, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityBrochuresBinding bind(@NonNull View rootView) {
    // Keeps the ID of the current lookup so that, after a break out of the labeled block, it still
    // names the child that was not found.
    int id;
    missingId: {
      id = R.id.brochureList;
      LinearLayout brochureList = ViewBindings.findChildViewById(rootView, id);
      if (brochureList == null) {
        break missingId;
      }

      id = R.id.emptyText;
      TextView emptyText = ViewBindings.findChildViewById(rootView, id);
      if (emptyText == null) {
        break missingId;
      }

      id = R.id.numberInput;
      TextInputEditText numberInput = ViewBindings.findChildViewById(rootView, id);
      if (numberInput == null) {
        break missingId;
      }

      id = R.id.numberLayout;
      TextInputLayout numberLayout = ViewBindings.findChildViewById(rootView, id);
      if (numberLayout == null) {
        break missingId;
      }

      id = R.id.toolbar;
      MaterialToolbar toolbar = ViewBindings.findChildViewById(rootView, id);
      if (toolbar == null) {
        break missingId;
      }

      // The cast requires the layout's root to be a LinearLayout; any other root type throws
      // ClassCastException here.
      return new ActivityBrochuresBinding((LinearLayout) rootView, brochureList, emptyText,
          numberInput, numberLayout, toolbar);
    }
    // Turns the numeric ID into its resource name for the message, so a failed toolbar lookup
    // reports the toolbar's ID name rather than a number.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
