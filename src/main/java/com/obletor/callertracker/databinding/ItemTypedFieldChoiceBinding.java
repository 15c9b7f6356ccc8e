/*
 * Inflates the item_typed_field_choice layout and exposes its chip group and its two text views as
 * fields. Either inflate overload passes the new root to bind, which requires all three children
 * to be present. A missing child causes a NullPointerException that names it, instead of a binding
 * with null fields. The LinearLayout root is reachable only through getRoot().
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

import com.google.android.material.chip.ChipGroup;
import com.obletor.callertracker.R;

public final class ItemTypedFieldChoiceBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final ChipGroup typedFieldChips;

  @NonNull
  public final TextView typedFieldError;

  @NonNull
  public final TextView typedFieldLabel;

  private ItemTypedFieldChoiceBinding(@NonNull LinearLayout rootView,
      @NonNull ChipGroup typedFieldChips, @NonNull TextView typedFieldError,
      @NonNull TextView typedFieldLabel) {
    this.rootView = rootView;
    this.typedFieldChips = typedFieldChips;
    this.typedFieldError = typedFieldError;
    this.typedFieldLabel = typedFieldLabel;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemTypedFieldChoiceBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemTypedFieldChoiceBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The layout is never attached by the inflater itself, so bind always gets the layout's own
    // root. When attachToParent is true, parent must not be null.
    View root = inflater.inflate(R.layout.item_typed_field_choice, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemTypedFieldChoiceBinding bind(@NonNull View rootView) {
    int id;
    // id is updated before every lookup so that, after a break, it still holds the ID that failed.
    // For example, if typedFieldError is absent, the chip lookup has already passed and the error
    // names R.id.typedFieldError.
    missingId: {
      id = R.id.typedFieldChips;
      ChipGroup typedFieldChips = ViewBindings.findChildViewById(rootView, id);
      if (typedFieldChips == null) {
        break missingId;
      }

      id = R.id.typedFieldError;
      TextView typedFieldError = ViewBindings.findChildViewById(rootView, id);
      if (typedFieldError == null) {
        break missingId;
      }

      id = R.id.typedFieldLabel;
      TextView typedFieldLabel = ViewBindings.findChildViewById(rootView, id);
      if (typedFieldLabel == null) {
        break missingId;
      }

      // The cast requires the root to be a LinearLayout; any other type throws ClassCastException.
      return new ItemTypedFieldChoiceBinding((LinearLayout) rootView, typedFieldChips,
          typedFieldError, typedFieldLabel);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
