/*
 * Binds the item_brochure layout, whose root is a MaterialCardView, and exposes its title, body
 * text and share button as final fields. inflate builds the view tree and hands it to bind, which
 * resolves the three children by id and constructs the instance. A missing child raises a
 * NullPointerException carrying that child's resource name, and a root of another type fails the
 * cast with a ClassCastException.
 */
package com.obletor.callertracker.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.card.MaterialCardView;
import com.obletor.callertracker.R;

public final class ItemBrochureBinding implements ViewBinding {
  @NonNull
  private final MaterialCardView rootView;

  @NonNull
  public final TextView brochureBody;

  @NonNull
  public final MaterialButton brochureShare;

  @NonNull
  public final TextView brochureTitle;

  /**
   * Called only from bind once all three children are found, so the binding never holds a null
   * view.
   */
  private ItemBrochureBinding(@NonNull MaterialCardView rootView, @NonNull TextView brochureBody,
      @NonNull MaterialButton brochureShare, @NonNull TextView brochureTitle) {
    this.rootView = rootView;
    this.brochureBody = brochureBody;
    this.brochureShare = brochureShare;
    this.brochureTitle = brochureTitle;
  }

  @Override
  @NonNull
  public MaterialCardView getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemBrochureBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemBrochureBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent is used only for layout params here; the view is attached below by addView, which
    // requires parent to be non-null whenever attachToParent is true.
    View root = inflater.inflate(R.layout.item_brochure, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemBrochureBinding bind(@NonNull View rootView) {
    // Keeps the id of the child being looked up so a missing one can be reported by name.
    int id;
    // The checks run body, share, title, and the first miss exits the block. If both body and
    // title were absent, the message would name only brochureBody.
    missingId: {
      id = R.id.brochureBody;
      TextView brochureBody = ViewBindings.findChildViewById(rootView, id);
      if (brochureBody == null) {
        break missingId;
      }

      id = R.id.brochureShare;
      MaterialButton brochureShare = ViewBindings.findChildViewById(rootView, id);
      if (brochureShare == null) {
        break missingId;
      }

      id = R.id.brochureTitle;
      TextView brochureTitle = ViewBindings.findChildViewById(rootView, id);
      if (brochureTitle == null) {
        break missingId;
      }

      // The root must itself be the card; an inflated layout with a different root class passes
      // the child lookups and then fails on this cast.
      return new ItemBrochureBinding((MaterialCardView) rootView, brochureBody, brochureShare,
          brochureTitle);
    }
    // The int id is turned back into its resource name so the exception text identifies the view,
    // for example com.obletor.callertracker:id/brochureShare.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
