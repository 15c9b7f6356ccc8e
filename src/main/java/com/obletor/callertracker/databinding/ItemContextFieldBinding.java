/*
 * Binds item_context_field, a LinearLayout row that pairs a label text with a value text. inflate
 * produces the view tree and passes it to bind, which looks up both text views by id and builds
 * the binding only if both exist. A missing one raises a NullPointerException with its resource
 * name.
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

public final class ItemContextFieldBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView fieldLabelText;

  @NonNull
  public final TextView fieldValueText;

  /**
   * Private so that instances come only from bind, which has already confirmed that both views
   * exist.
   */
  private ItemContextFieldBinding(@NonNull LinearLayout rootView,
      @NonNull TextView fieldLabelText, @NonNull TextView fieldValueText) {
    this.rootView = rootView;
    this.fieldLabelText = fieldLabelText;
    this.fieldValueText = fieldValueText;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemContextFieldBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemContextFieldBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The inflater receives parent only for layout params; attachment happens through the addView
    // below, which needs parent non-null if attachToParent is true.
    View root = inflater.inflate(R.layout.item_context_field, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemContextFieldBinding bind(@NonNull View rootView) {
    // Keeps the id of the child being looked up so a missing one can be reported by name.
    int id;
    // The label is checked before the value. If the label is missing, the value is never looked up
    // and the error names fieldLabelText.
    missingId: {
      id = R.id.fieldLabelText;
      TextView fieldLabelText = ViewBindings.findChildViewById(rootView, id);
      if (fieldLabelText == null) {
        break missingId;
      }

      id = R.id.fieldValueText;
      TextView fieldValueText = ViewBindings.findChildViewById(rootView, id);
      if (fieldValueText == null) {
        break missingId;
      }

      return new ItemContextFieldBinding((LinearLayout) rootView, fieldLabelText, fieldValueText);
    }
    // Reached only by a break, with id holding the failed lookup, converted to a name such as
    // com.obletor.callertracker:id/fieldValueText.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
