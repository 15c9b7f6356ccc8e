/*
 * Binds one item_lead row, exposing the lead's avatar, name, phone and campaign texts, a final
 * status text, a signal pill with icon and text, and a call button. inflate produces the view tree
 * and ends in bind, which looks up nine children by id and takes the row itself from the root. The
 * binding is built only when every lookup succeeds, and the first missing id is reported in a
 * NullPointerException.
 */
package com.obletor.callertracker.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.button.MaterialButton;
import com.obletor.callertracker.R;

public final class ItemLeadBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  /**
   * A MaterialButton rather than a plain button, so Material styling methods can be used without a
   * cast.
   */
  @NonNull
  public final MaterialButton callButton;

  @NonNull
  public final TextView finalStatusChip;

  @NonNull
  public final ImageView leadAvatar;

  @NonNull
  public final TextView leadCampaignText;

  @NonNull
  public final TextView leadNameText;

  @NonNull
  public final TextView leadPhoneText;

  /**
   * The same object as rootView and getRoot, obtained by a cast in bind rather than a lookup, so
   * it can never be the missing view.
   */
  @NonNull
  public final LinearLayout leadRow;

  @NonNull
  public final ImageView signalIcon;

  /**
   * Kept apart from signalIcon and signalText so the whole pill can be shown, hidden or restyled
   * as one unit.
   */
  @NonNull
  public final LinearLayout signalPill;

  @NonNull
  public final TextView signalText;

  /**
   * Private and reached only from bind, after all nine looked-up views are confirmed non-null.
   */
  private ItemLeadBinding(@NonNull LinearLayout rootView, @NonNull MaterialButton callButton,
      @NonNull TextView finalStatusChip, @NonNull ImageView leadAvatar,
      @NonNull TextView leadCampaignText, @NonNull TextView leadNameText,
      @NonNull TextView leadPhoneText, @NonNull LinearLayout leadRow,
      @NonNull ImageView signalIcon, @NonNull LinearLayout signalPill,
      @NonNull TextView signalText) {
    this.rootView = rootView;
    this.callButton = callButton;
    this.finalStatusChip = finalStatusChip;
    this.leadAvatar = leadAvatar;
    this.leadCampaignText = leadCampaignText;
    this.leadNameText = leadNameText;
    this.leadPhoneText = leadPhoneText;
    this.leadRow = leadRow;
    this.signalIcon = signalIcon;
    this.signalPill = signalPill;
    this.signalText = signalText;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemLeadBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemLeadBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent contributes layout params only; the root is attached later by addView, which
    // needs a non-null parent when attachToParent is true.
    View root = inflater.inflate(R.layout.item_lead, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemLeadBinding bind(@NonNull View rootView) {
    // Keeps the id of the child being looked up so a missing one can be reported by name.
    int id;
    // Order is callButton, finalStatusChip, leadAvatar, leadCampaignText, leadNameText,
    // leadPhoneText, signalIcon, signalPill, signalText. If only signalPill is missing, eight
    // lookups run, the break leaves id at R.id.signalPill, and signalText is never searched.
    missingId: {
      id = R.id.callButton;
      MaterialButton callButton = ViewBindings.findChildViewById(rootView, id);
      if (callButton == null) {
        break missingId;
      }

      id = R.id.finalStatusChip;
      TextView finalStatusChip = ViewBindings.findChildViewById(rootView, id);
      if (finalStatusChip == null) {
        break missingId;
      }

      id = R.id.leadAvatar;
      ImageView leadAvatar = ViewBindings.findChildViewById(rootView, id);
      if (leadAvatar == null) {
        break missingId;
      }

      id = R.id.leadCampaignText;
      TextView leadCampaignText = ViewBindings.findChildViewById(rootView, id);
      if (leadCampaignText == null) {
        break missingId;
      }

      id = R.id.leadNameText;
      TextView leadNameText = ViewBindings.findChildViewById(rootView, id);
      if (leadNameText == null) {
        break missingId;
      }

      id = R.id.leadPhoneText;
      TextView leadPhoneText = ViewBindings.findChildViewById(rootView, id);
      if (leadPhoneText == null) {
        break missingId;
      }

      // No lookup is done here because the row is the root itself, so any other root class fails
      // this cast with ClassCastException before the signal lookups run.
      LinearLayout leadRow = (LinearLayout) rootView;

      id = R.id.signalIcon;
      ImageView signalIcon = ViewBindings.findChildViewById(rootView, id);
      if (signalIcon == null) {
        break missingId;
      }

      id = R.id.signalPill;
      LinearLayout signalPill = ViewBindings.findChildViewById(rootView, id);
      if (signalPill == null) {
        break missingId;
      }

      id = R.id.signalText;
      TextView signalText = ViewBindings.findChildViewById(rootView, id);
      if (signalText == null) {
        break missingId;
      }

      // rootView and leadRow are passed as the same object, filling both the root and the public
      // leadRow field.
      return new ItemLeadBinding((LinearLayout) rootView, callButton, finalStatusChip, leadAvatar,
          leadCampaignText, leadNameText, leadPhoneText, leadRow, signalIcon, signalPill, signalText);
    }
    // Reached only by a break, so id names the first missing child, shown in package:id/name form.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
