/*
 * Inflates or wraps the item_attempt layout and keeps direct references to its three text views,
 * so callers can fill a row without repeated lookups. Both inflate overloads end in bind, and bind
 * is the only caller of the private constructor. As a result, every instance either has all three
 * children resolved or is never built, because a NullPointerException naming the first absent id
 * is thrown instead.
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

public final class ItemAttemptBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView attemptDetailText;

  @NonNull
  public final TextView attemptStatusText;

  @NonNull
  public final TextView attemptTitleText;

  /**
   * Reached only from bind after every lookup has returned non-null, so none of these fields can
   * hold null.
   */
  private ItemAttemptBinding(@NonNull LinearLayout rootView, @NonNull TextView attemptDetailText,
      @NonNull TextView attemptStatusText, @NonNull TextView attemptTitleText) {
    this.rootView = rootView;
    this.attemptDetailText = attemptDetailText;
    this.attemptStatusText = attemptStatusText;
    this.attemptTitleText = attemptTitleText;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemAttemptBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemAttemptBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing parent while telling the inflater not to attach lets the root take the parent's
    // layout params, and attachment happens only through the explicit addView below;
    // attachToParent true therefore needs a non-null parent.
    View root = inflater.inflate(R.layout.item_attempt, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemAttemptBinding bind(@NonNull View rootView) {
    // Keeps the id of the child being looked up so a missing one can be reported by name.
    int id;
    // Lookups run in the order detail, status, title. The first null breaks out of this block with
    // id still holding that child's id, so the return is skipped.
    missingId: {
      id = R.id.attemptDetailText;
      TextView attemptDetailText = ViewBindings.findChildViewById(rootView, id);
      if (attemptDetailText == null) {
        break missingId;
      }

      id = R.id.attemptStatusText;
      TextView attemptStatusText = ViewBindings.findChildViewById(rootView, id);
      if (attemptStatusText == null) {
        break missingId;
      }

      id = R.id.attemptTitleText;
      TextView attemptTitleText = ViewBindings.findChildViewById(rootView, id);
      if (attemptTitleText == null) {
        break missingId;
      }

      return new ItemAttemptBinding((LinearLayout) rootView, attemptDetailText, attemptStatusText,
          attemptTitleText);
    }
    // getResourceName gives the package:type/entry form, so a missing status view yields a message
    // ending in com.obletor.callertracker:id/attemptStatusText.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
