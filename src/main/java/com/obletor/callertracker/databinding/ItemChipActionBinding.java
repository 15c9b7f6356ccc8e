/*
 * Wraps item_chip_action, a layout whose root is itself a Chip, so the binding has no child fields
 * and getRoot returns the chip directly. bind does no id lookups: it rejects null and otherwise
 * casts, which throws ClassCastException if the root is not a Chip.
 */
package com.obletor.callertracker.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import com.google.android.material.chip.Chip;
import com.obletor.callertracker.R;

public final class ItemChipActionBinding implements ViewBinding {
  @NonNull
  private final Chip rootView;

  private ItemChipActionBinding(@NonNull Chip rootView) {
    this.rootView = rootView;
  }

  @Override
  @NonNull
  public Chip getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemChipActionBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemChipActionBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.item_chip_action, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemChipActionBinding bind(@NonNull View rootView) {
    // Without this check a null would pass the cast silently and produce a binding whose root is
    // null.
    if (rootView == null) {
      throw new NullPointerException("rootView");
    }

    return new ItemChipActionBinding((Chip) rootView);
  }
}
