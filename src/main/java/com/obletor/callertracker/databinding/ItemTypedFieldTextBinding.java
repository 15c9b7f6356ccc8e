/*
 * Inflates the item_typed_field_text layout, whose root is a TextInputLayout containing the edit
 * field. bind searches only for typedFieldInput. typedFieldLayout is the root itself, so getRoot()
 * and typedFieldLayout return the same object.
 */
package com.obletor.callertracker.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.obletor.callertracker.R;

public final class ItemTypedFieldTextBinding implements ViewBinding {
  @NonNull
  private final TextInputLayout rootView;

  @NonNull
  public final TextInputEditText typedFieldInput;

  @NonNull
  public final TextInputLayout typedFieldLayout;

  private ItemTypedFieldTextBinding(@NonNull TextInputLayout rootView,
      @NonNull TextInputEditText typedFieldInput, @NonNull TextInputLayout typedFieldLayout) {
    this.rootView = rootView;
    this.typedFieldInput = typedFieldInput;
    this.typedFieldLayout = typedFieldLayout;
  }

  @Override
  @NonNull
  public TextInputLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemTypedFieldTextBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemTypedFieldTextBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.item_typed_field_text, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemTypedFieldTextBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      // Only the edit field is searched for. If it is missing, the exception names
      // R.id.typedFieldInput.
      id = R.id.typedFieldInput;
      TextInputEditText typedFieldInput = ViewBindings.findChildViewById(rootView, id);
      if (typedFieldInput == null) {
        break missingId;
      }

      // findChildViewById does not match the root, so the layout field is taken by casting it. A
      // root of another type throws ClassCastException.
      TextInputLayout typedFieldLayout = (TextInputLayout) rootView;

      return new ItemTypedFieldTextBinding((TextInputLayout) rootView, typedFieldInput,
          typedFieldLayout);
    }
    // Reached only through a break, when id still holds the ID of the missing view.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
