/*
 * Inflates the sheet_quick_actions layout under a NestedScrollView root and binds thirteen child
 * views: two buttons, a chip group, a drag handle, an edit field with its TextInputLayout, and
 * seven text views. Both inflate overloads hand the root to bind. bind resolves every child by ID
 * in field order and aborts at the first absent one with a NullPointerException that carries its
 * resource name. A finished binding therefore has every field set. The fields are final and are
 * assigned only by the private constructor.
 */
package com.obletor.callertracker.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.widget.NestedScrollView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.bottomsheet.BottomSheetDragHandleView;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.chip.ChipGroup;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.obletor.callertracker.R;

public final class SheetQuickActionsBinding implements ViewBinding {
  @NonNull
  private final NestedScrollView rootView;

  @NonNull
  public final MaterialButton buttonSms;

  @NonNull
  public final MaterialButton buttonWhatsapp;

  @NonNull
  public final ChipGroup chipsTemplates;

  @NonNull
  public final BottomSheetDragHandleView dragHandle;

  @NonNull
  public final TextInputEditText inputMessage;

  @NonNull
  public final TextInputLayout inputMessageLayout;

  @NonNull
  public final TextView labelTemplates;

  @NonNull
  public final TextView textHeadline;

  @NonNull
  public final TextView textLeadName;

  @NonNull
  public final TextView textLeadPhone;

  @NonNull
  public final TextView textNoTemplates;

  @NonNull
  public final TextView textTitle;

  @NonNull
  public final TextView textWhatsappUnavailable;

  /**
   * Private, so instances come only from bind. That method guarantees every argument was found
   * before this runs.
   */
  private SheetQuickActionsBinding(@NonNull NestedScrollView rootView,
      @NonNull MaterialButton buttonSms, @NonNull MaterialButton buttonWhatsapp,
      @NonNull ChipGroup chipsTemplates, @NonNull BottomSheetDragHandleView dragHandle,
      @NonNull TextInputEditText inputMessage, @NonNull TextInputLayout inputMessageLayout,
      @NonNull TextView labelTemplates, @NonNull TextView textHeadline,
      @NonNull TextView textLeadName, @NonNull TextView textLeadPhone,
      @NonNull TextView textNoTemplates, @NonNull TextView textTitle,
      @NonNull TextView textWhatsappUnavailable) {
    this.rootView = rootView;
    this.buttonSms = buttonSms;
    this.buttonWhatsapp = buttonWhatsapp;
    this.chipsTemplates = chipsTemplates;
    this.dragHandle = dragHandle;
    this.inputMessage = inputMessage;
    this.inputMessageLayout = inputMessageLayout;
    this.labelTemplates = labelTemplates;
    this.textHeadline = textHeadline;
    this.textLeadName = textLeadName;
    this.textLeadPhone = textLeadPhone;
    this.textNoTemplates = textNoTemplates;
    this.textTitle = textTitle;
    this.textWhatsappUnavailable = textWhatsappUnavailable;
  }

  @Override
  @NonNull
  public NestedScrollView getRoot() {
    return rootView;
  }

  @NonNull
  public static SheetQuickActionsBinding inflate(@NonNull LayoutInflater inflater) {
    // With no parent, the inflater has no container from which to build layout params for the
    // root. The three-argument form is the one to use when the sheet goes into a known container.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static SheetQuickActionsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Attachment is never delegated to the inflater, so root is always the layout's own top view
    // and bind can cast it.
    View root = inflater.inflate(R.layout.sheet_quick_actions, parent, false);
    if (attachToParent) {
      // addView is called on parent directly, so attachToParent being true with a null parent
      // throws.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static SheetQuickActionsBinding bind(@NonNull View rootView) {
    int id;
    // Every lookup first records its ID in id, so whichever check breaks out leaves id naming that
    // view. The thirteen checks run in field order, and only the first missing view is reported
    // even if several are absent.
    missingId: {
      id = R.id.buttonSms;
      MaterialButton buttonSms = ViewBindings.findChildViewById(rootView, id);
      if (buttonSms == null) {
        break missingId;
      }

      id = R.id.buttonWhatsapp;
      MaterialButton buttonWhatsapp = ViewBindings.findChildViewById(rootView, id);
      if (buttonWhatsapp == null) {
        break missingId;
      }

      id = R.id.chipsTemplates;
      ChipGroup chipsTemplates = ViewBindings.findChildViewById(rootView, id);
      if (chipsTemplates == null) {
        break missingId;
      }

      id = R.id.dragHandle;
      BottomSheetDragHandleView dragHandle = ViewBindings.findChildViewById(rootView, id);
      if (dragHandle == null) {
        break missingId;
      }

      id = R.id.inputMessage;
      TextInputEditText inputMessage = ViewBindings.findChildViewById(rootView, id);
      if (inputMessage == null) {
        break missingId;
      }

      // The text layout and the edit field are found by separate lookups, and each must exist on
      // its own. Finding inputMessage does not satisfy this check.
      id = R.id.inputMessageLayout;
      TextInputLayout inputMessageLayout = ViewBindings.findChildViewById(rootView, id);
      if (inputMessageLayout == null) {
        break missingId;
      }

      id = R.id.labelTemplates;
      TextView labelTemplates = ViewBindings.findChildViewById(rootView, id);
      if (labelTemplates == null) {
        break missingId;
      }

      id = R.id.textHeadline;
      TextView textHeadline = ViewBindings.findChildViewById(rootView, id);
      if (textHeadline == null) {
        break missingId;
      }

      id = R.id.textLeadName;
      TextView textLeadName = ViewBindings.findChildViewById(rootView, id);
      if (textLeadName == null) {
        break missingId;
      }

      id = R.id.textLeadPhone;
      TextView textLeadPhone = ViewBindings.findChildViewById(rootView, id);
      if (textLeadPhone == null) {
        break missingId;
      }

      id = R.id.textNoTemplates;
      TextView textNoTemplates = ViewBindings.findChildViewById(rootView, id);
      if (textNoTemplates == null) {
        break missingId;
      }

      id = R.id.textTitle;
      TextView textTitle = ViewBindings.findChildViewById(rootView, id);
      if (textTitle == null) {
        break missingId;
      }

      id = R.id.textWhatsappUnavailable;
      TextView textWhatsappUnavailable = ViewBindings.findChildViewById(rootView, id);
      if (textWhatsappUnavailable == null) {
        break missingId;
      }

      // The root cast requires a NestedScrollView; any other root type throws ClassCastException
      // after all lookups succeeded.
      return new SheetQuickActionsBinding((NestedScrollView) rootView, buttonSms, buttonWhatsapp,
          chipsTemplates, dragHandle, inputMessage, inputMessageLayout, labelTemplates, textHeadline,
          textLeadName, textLeadPhone, textNoTemplates, textTitle, textWhatsappUnavailable);
    }
    // Reached only when a lookup broke out. getResourceName gives the message the resource name of
    // that ID instead of its integer value.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
