/*
 * Wraps the view tree of the activity_lead_context layout in one object whose final fields hold
 * the child views the layout must contain, so callers reach them without repeated lookups. Control
 * enters through one of the inflate overloads, which inflate the layout and pass the root to bind,
 * or goes straight to bind when a view tree already exists. bind searches the root's descendants
 * for each required id in a fixed order, stops at the first one absent and throws with that id's
 * resource name. Only when every lookup succeeds does it call the private constructor. The
 * resulting object holds no state beyond these references, and the root view fills two fields: the
 * private one behind getRoot and the public contextRoot.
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
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.widget.NestedScrollView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.appbar.MaterialToolbar;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.card.MaterialCardView;
import com.google.android.material.chip.Chip;
import com.google.android.material.chip.ChipGroup;
import com.obletor.callertracker.R;

/**
 * Implements ViewBinding, whose only member here is getRoot. Every other view is exposed as a
 * public final field, assigned once in the constructor and never reassigned, so callers read the
 * views directly.
 */
public final class ActivityLeadContextBinding implements ViewBinding {
  /**
   * Backing value for getRoot. bind passes the same cast root here and as contextRoot, so both
   * fields refer to one CoordinatorLayout instance.
   */
  @NonNull
  private final CoordinatorLayout rootView;

  /**
   * Each view field is marked non-null because bind builds an instance only after each lookup has
   * returned a view. A tree lacking any of these ids never yields a binding, so callers need no
   * null checks on these fields.
   */
  @NonNull
  public final ChipGroup badgeRow;

  @NonNull
  public final LinearLayout bestTimeRow;

  @NonNull
  public final TextView bestTimeText;

  @NonNull
  public final ImageView bucketIcon;

  @NonNull
  public final LinearLayout bucketPill;

  @NonNull
  public final TextView bucketText;

  @NonNull
  public final MaterialButton callButton;

  @NonNull
  public final LinearLayout contentContainer;

  /**
   * Not found by searching: bind casts the root view itself into this field, so it is always the
   * same object that getRoot returns.
   */
  @NonNull
  public final CoordinatorLayout contextRoot;

  @NonNull
  public final LinearLayout dialBar;

  @NonNull
  public final LinearLayout fieldsContainer;

  @NonNull
  public final LinearLayout fieldsSection;

  @NonNull
  public final MaterialCardView followupCard;

  @NonNull
  public final ImageView followupIcon;

  @NonNull
  public final TextView followupNoteText;

  @NonNull
  public final TextView followupOverdueText;

  @NonNull
  public final TextView followupText;

  /**
   * Declared as plain View, unlike its neighbours, so whatever view class the layout uses for this
   * id binds without a type mismatch.
   */
  @NonNull
  public final View lastNoteAccentBar;

  @NonNull
  public final MaterialCardView lastNoteCard;

  @NonNull
  public final TextView lastNoteDispositionPill;

  @NonNull
  public final LinearLayout lastNoteDispositionSlot;

  @NonNull
  public final TextView lastNoteMetaText;

  @NonNull
  public final TextView lastNoteText;

  @NonNull
  public final TextView leadFinalStatusText;

  @NonNull
  public final TextView leadMetaText;

  @NonNull
  public final TextView leadNameText;

  @NonNull
  public final TextView leadPhoneText;

  @NonNull
  public final TextView notOnDeviceBody;

  @NonNull
  public final MaterialCardView notOnDeviceCard;

  @NonNull
  public final ImageView reasonIcon;

  @NonNull
  public final LinearLayout reasonRow;

  @NonNull
  public final TextView reasonText;

  @NonNull
  public final MaterialCardView refreshBanner;

  @NonNull
  public final TextView refreshBannerBody;

  @NonNull
  public final ImageView refreshBannerIcon;

  @NonNull
  public final MaterialButton refreshBannerRetry;

  @NonNull
  public final TextView refreshBannerTitle;

  @NonNull
  public final ImageView scriptChevron;

  @NonNull
  public final LinearLayout scriptHeader;

  @NonNull
  public final LinearLayout scriptSection;

  @NonNull
  public final TextView scriptText;

  @NonNull
  public final TextView scriptTitleText;

  @NonNull
  public final NestedScrollView scrollView;

  @NonNull
  public final Chip signalChip;

  @NonNull
  public final LinearLayout skeletonContainer;

  @NonNull
  public final TextView statusPill;

  @NonNull
  public final LinearLayout summaryRow;

  @NonNull
  public final TextView summaryText;

  @NonNull
  public final SwipeRefreshLayout swipeRefresh;

  @NonNull
  public final LinearLayout timelineContainer;

  @NonNull
  public final TextView timelineEmptyBody;

  @NonNull
  public final LinearLayout timelineEmptyGroup;

  @NonNull
  public final TextView timelineEmptyTitle;

  @NonNull
  public final MaterialButton timelineToggleButton;

  @NonNull
  public final MaterialToolbar toolbar;

  /**
   * Private, so bind is the only way to get an instance. Arguments are positional and many share a
   * type, so the order here must match the call in bind exactly. Swapping two TextView arguments
   * would still compile but put each view under the other's field.
   */
  private ActivityLeadContextBinding(@NonNull CoordinatorLayout rootView,
      @NonNull ChipGroup badgeRow, @NonNull LinearLayout bestTimeRow,
      @NonNull TextView bestTimeText, @NonNull ImageView bucketIcon,
      @NonNull LinearLayout bucketPill, @NonNull TextView bucketText,
      @NonNull MaterialButton callButton, @NonNull LinearLayout contentContainer,
      @NonNull CoordinatorLayout contextRoot, @NonNull LinearLayout dialBar,
      @NonNull LinearLayout fieldsContainer, @NonNull LinearLayout fieldsSection,
      @NonNull MaterialCardView followupCard, @NonNull ImageView followupIcon,
      @NonNull TextView followupNoteText, @NonNull TextView followupOverdueText,
      @NonNull TextView followupText, @NonNull View lastNoteAccentBar,
      @NonNull MaterialCardView lastNoteCard, @NonNull TextView lastNoteDispositionPill,
      @NonNull LinearLayout lastNoteDispositionSlot, @NonNull TextView lastNoteMetaText,
      @NonNull TextView lastNoteText, @NonNull TextView leadFinalStatusText,
      @NonNull TextView leadMetaText, @NonNull TextView leadNameText,
      @NonNull TextView leadPhoneText, @NonNull TextView notOnDeviceBody,
      @NonNull MaterialCardView notOnDeviceCard, @NonNull ImageView reasonIcon,
      @NonNull LinearLayout reasonRow, @NonNull TextView reasonText,
      @NonNull MaterialCardView refreshBanner, @NonNull TextView refreshBannerBody,
      @NonNull ImageView refreshBannerIcon, @NonNull MaterialButton refreshBannerRetry,
      @NonNull TextView refreshBannerTitle, @NonNull ImageView scriptChevron,
      @NonNull LinearLayout scriptHeader, @NonNull LinearLayout scriptSection,
      @NonNull TextView scriptText, @NonNull TextView scriptTitleText,
      @NonNull NestedScrollView scrollView, @NonNull Chip signalChip,
      @NonNull LinearLayout skeletonContainer, @NonNull TextView statusPill,
      @NonNull LinearLayout summaryRow, @NonNull TextView summaryText,
      @NonNull SwipeRefreshLayout swipeRefresh, @NonNull LinearLayout timelineContainer,
      @NonNull TextView timelineEmptyBody, @NonNull LinearLayout timelineEmptyGroup,
      @NonNull TextView timelineEmptyTitle, @NonNull MaterialButton timelineToggleButton,
      @NonNull MaterialToolbar toolbar) {
    this.rootView = rootView;
    this.badgeRow = badgeRow;
    this.bestTimeRow = bestTimeRow;
    this.bestTimeText = bestTimeText;
    this.bucketIcon = bucketIcon;
    this.bucketPill = bucketPill;
    this.bucketText = bucketText;
    this.callButton = callButton;
    this.contentContainer = contentContainer;
    this.contextRoot = contextRoot;
    this.dialBar = dialBar;
    this.fieldsContainer = fieldsContainer;
    this.fieldsSection = fieldsSection;
    this.followupCard = followupCard;
    this.followupIcon = followupIcon;
    this.followupNoteText = followupNoteText;
    this.followupOverdueText = followupOverdueText;
    this.followupText = followupText;
    this.lastNoteAccentBar = lastNoteAccentBar;
    this.lastNoteCard = lastNoteCard;
    this.lastNoteDispositionPill = lastNoteDispositionPill;
    this.lastNoteDispositionSlot = lastNoteDispositionSlot;
    this.lastNoteMetaText = lastNoteMetaText;
    this.lastNoteText = lastNoteText;
    this.leadFinalStatusText = leadFinalStatusText;
    this.leadMetaText = leadMetaText;
    this.leadNameText = leadNameText;
    this.leadPhoneText = leadPhoneText;
    this.notOnDeviceBody = notOnDeviceBody;
    this.notOnDeviceCard = notOnDeviceCard;
    this.reasonIcon = reasonIcon;
    this.reasonRow = reasonRow;
    this.reasonText = reasonText;
    this.refreshBanner = refreshBanner;
    this.refreshBannerBody = refreshBannerBody;
    this.refreshBannerIcon = refreshBannerIcon;
    this.refreshBannerRetry = refreshBannerRetry;
    this.refreshBannerTitle = refreshBannerTitle;
    this.scriptChevron = scriptChevron;
    this.scriptHeader = scriptHeader;
    this.scriptSection = scriptSection;
    this.scriptText = scriptText;
    this.scriptTitleText = scriptTitleText;
    this.scrollView = scrollView;
    this.signalChip = signalChip;
    this.skeletonContainer = skeletonContainer;
    this.statusPill = statusPill;
    this.summaryRow = summaryRow;
    this.summaryText = summaryText;
    this.swipeRefresh = swipeRefresh;
    this.timelineContainer = timelineContainer;
    this.timelineEmptyBody = timelineEmptyBody;
    this.timelineEmptyGroup = timelineEmptyGroup;
    this.timelineEmptyTitle = timelineEmptyTitle;
    this.timelineToggleButton = timelineToggleButton;
    this.toolbar = toolbar;
  }

  /**
   * Returns the same CoordinatorLayout on every call, declared with a narrower type than the View
   * the interface allows, so callers get the layout type without a cast.
   */
  @Override
  @NonNull
  public CoordinatorLayout getRoot() {
    return rootView;
  }

  /**
   * Delegates with a null parent and no attachment. With no parent, the inflater has nothing to
   * build layout params from, so the root's own layout params are not created from a parent here.
   */
  @NonNull
  public static ActivityLeadContextBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * Inflates the layout and then binds it. Passing parent lets the inflater shape the root's
   * layout params for that parent type even when the root is not added to it.
   */
  @NonNull
  public static ActivityLeadContextBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The inflater is always told not to attach, whatever attachToParent says. Attachment, if
    // requested, is done separately below with addView, so the inflated layout root, not the
    // parent, is what reaches bind.
    View root = inflater.inflate(R.layout.activity_lead_context, parent, false);
    // Precondition: parent must be non-null when attachToParent is true, since addView is called
    // on it directly. With false, parent may be null, as the one-argument overload passes.
    if (attachToParent) {
      parent.addView(root);
    }
    // bind runs after any attach, so if a required child id is missing the exception is thrown
    // after the root has already been added to parent.
    return bind(root);
  }

  /**
   * Works on any already inflated tree whose root is this layout's root. Either every required
   * child is found and a full binding is returned, or an exception is thrown; there is no partial
   * result.
   */
  @NonNull
  public static ActivityLeadContextBinding bind(@NonNull View rootView) {
    // Each required child is looked up in turn; the first missing one breaks out
    // with its id so it can be reported below.
    int id;
    // The block can only be left by a break, because it ends in a return. So the code after it
    // runs only on a failed lookup, and id then holds the last value assigned, which is the id
    // that was not found.
    missingId: {
      id = R.id.badgeRow;
      // findChildViewById looks among the root's descendants, and its generic result is cast to
      // the declared type on assignment. A view present under this id but of another class
      // therefore throws ClassCastException here instead of taking the missing-id path.
      ChipGroup badgeRow = ViewBindings.findChildViewById(rootView, id);
      // A null result means no view with this id was found under the root. break leaves the block
      // with id still equal to R.id.badgeRow, so the error message names it.
      if (badgeRow == null) {
        break missingId;
      }

      // Lookups run in the order written here, and only the first absent id is reported. For
      // example, if both bestTimeRow and toolbar are missing, id is R.id.bestTimeRow when the
      // break happens, and toolbar is never looked up.
      id = R.id.bestTimeRow;
      LinearLayout bestTimeRow = ViewBindings.findChildViewById(rootView, id);
      if (bestTimeRow == null) {
        break missingId;
      }

      id = R.id.bestTimeText;
      TextView bestTimeText = ViewBindings.findChildViewById(rootView, id);
      if (bestTimeText == null) {
        break missingId;
      }

      id = R.id.bucketIcon;
      ImageView bucketIcon = ViewBindings.findChildViewById(rootView, id);
      if (bucketIcon == null) {
        break missingId;
      }

      id = R.id.bucketPill;
      LinearLayout bucketPill = ViewBindings.findChildViewById(rootView, id);
      if (bucketPill == null) {
        break missingId;
      }

      id = R.id.bucketText;
      TextView bucketText = ViewBindings.findChildViewById(rootView, id);
      if (bucketText == null) {
        break missingId;
      }

      id = R.id.callButton;
      MaterialButton callButton = ViewBindings.findChildViewById(rootView, id);
      if (callButton == null) {
        break missingId;
      }

      id = R.id.contentContainer;
      LinearLayout contentContainer = ViewBindings.findChildViewById(rootView, id);
      if (contentContainer == null) {
        break missingId;
      }

      // The root itself fills the contextRoot role, so it is cast rather than searched for. If the
      // root is not a CoordinatorLayout, this throws ClassCastException, and only after the eight
      // lookups above it have succeeded.
      CoordinatorLayout contextRoot = (CoordinatorLayout) rootView;

      id = R.id.dialBar;
      LinearLayout dialBar = ViewBindings.findChildViewById(rootView, id);
      if (dialBar == null) {
        break missingId;
      }

      id = R.id.fieldsContainer;
      LinearLayout fieldsContainer = ViewBindings.findChildViewById(rootView, id);
      if (fieldsContainer == null) {
        break missingId;
      }

      id = R.id.fieldsSection;
      LinearLayout fieldsSection = ViewBindings.findChildViewById(rootView, id);
      if (fieldsSection == null) {
        break missingId;
      }

      id = R.id.followupCard;
      MaterialCardView followupCard = ViewBindings.findChildViewById(rootView, id);
      if (followupCard == null) {
        break missingId;
      }

      id = R.id.followupIcon;
      ImageView followupIcon = ViewBindings.findChildViewById(rootView, id);
      if (followupIcon == null) {
        break missingId;
      }

      id = R.id.followupNoteText;
      TextView followupNoteText = ViewBindings.findChildViewById(rootView, id);
      if (followupNoteText == null) {
        break missingId;
      }

      id = R.id.followupOverdueText;
      TextView followupOverdueText = ViewBindings.findChildViewById(rootView, id);
      if (followupOverdueText == null) {
        break missingId;
      }

      id = R.id.followupText;
      TextView followupText = ViewBindings.findChildViewById(rootView, id);
      if (followupText == null) {
        break missingId;
      }

      // Looked up as a plain View, so any class at this id is accepted. This is the only lookup
      // that cannot fail on type, only on absence.
      id = R.id.lastNoteAccentBar;
      View lastNoteAccentBar = ViewBindings.findChildViewById(rootView, id);
      if (lastNoteAccentBar == null) {
        break missingId;
      }

      id = R.id.lastNoteCard;
      MaterialCardView lastNoteCard = ViewBindings.findChildViewById(rootView, id);
      if (lastNoteCard == null) {
        break missingId;
      }

      id = R.id.lastNoteDispositionPill;
      TextView lastNoteDispositionPill = ViewBindings.findChildViewById(rootView, id);
      if (lastNoteDispositionPill == null) {
        break missingId;
      }

      id = R.id.lastNoteDispositionSlot;
      LinearLayout lastNoteDispositionSlot = ViewBindings.findChildViewById(rootView, id);
      if (lastNoteDispositionSlot == null) {
        break missingId;
      }

      id = R.id.lastNoteMetaText;
      TextView lastNoteMetaText = ViewBindings.findChildViewById(rootView, id);
      if (lastNoteMetaText == null) {
        break missingId;
      }

      id = R.id.lastNoteText;
      TextView lastNoteText = ViewBindings.findChildViewById(rootView, id);
      if (lastNoteText == null) {
        break missingId;
      }

      id = R.id.leadFinalStatusText;
      TextView leadFinalStatusText = ViewBindings.findChildViewById(rootView, id);
      if (leadFinalStatusText == null) {
        break missingId;
      }

      id = R.id.leadMetaText;
      TextView leadMetaText = ViewBindings.findChildViewById(rootView, id);
      if (leadMetaText == null) {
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

      id = R.id.notOnDeviceBody;
      TextView notOnDeviceBody = ViewBindings.findChildViewById(rootView, id);
      if (notOnDeviceBody == null) {
        break missingId;
      }

      id = R.id.notOnDeviceCard;
      MaterialCardView notOnDeviceCard = ViewBindings.findChildViewById(rootView, id);
      if (notOnDeviceCard == null) {
        break missingId;
      }

      id = R.id.reasonIcon;
      ImageView reasonIcon = ViewBindings.findChildViewById(rootView, id);
      if (reasonIcon == null) {
        break missingId;
      }

      id = R.id.reasonRow;
      LinearLayout reasonRow = ViewBindings.findChildViewById(rootView, id);
      if (reasonRow == null) {
        break missingId;
      }

      id = R.id.reasonText;
      TextView reasonText = ViewBindings.findChildViewById(rootView, id);
      if (reasonText == null) {
        break missingId;
      }

      id = R.id.refreshBanner;
      MaterialCardView refreshBanner = ViewBindings.findChildViewById(rootView, id);
      if (refreshBanner == null) {
        break missingId;
      }

      id = R.id.refreshBannerBody;
      TextView refreshBannerBody = ViewBindings.findChildViewById(rootView, id);
      if (refreshBannerBody == null) {
        break missingId;
      }

      id = R.id.refreshBannerIcon;
      ImageView refreshBannerIcon = ViewBindings.findChildViewById(rootView, id);
      if (refreshBannerIcon == null) {
        break missingId;
      }

      id = R.id.refreshBannerRetry;
      MaterialButton refreshBannerRetry = ViewBindings.findChildViewById(rootView, id);
      if (refreshBannerRetry == null) {
        break missingId;
      }

      id = R.id.refreshBannerTitle;
      TextView refreshBannerTitle = ViewBindings.findChildViewById(rootView, id);
      if (refreshBannerTitle == null) {
        break missingId;
      }

      id = R.id.scriptChevron;
      ImageView scriptChevron = ViewBindings.findChildViewById(rootView, id);
      if (scriptChevron == null) {
        break missingId;
      }

      id = R.id.scriptHeader;
      LinearLayout scriptHeader = ViewBindings.findChildViewById(rootView, id);
      if (scriptHeader == null) {
        break missingId;
      }

      id = R.id.scriptSection;
      LinearLayout scriptSection = ViewBindings.findChildViewById(rootView, id);
      if (scriptSection == null) {
        break missingId;
      }

      id = R.id.scriptText;
      TextView scriptText = ViewBindings.findChildViewById(rootView, id);
      if (scriptText == null) {
        break missingId;
      }

      id = R.id.scriptTitleText;
      TextView scriptTitleText = ViewBindings.findChildViewById(rootView, id);
      if (scriptTitleText == null) {
        break missingId;
      }

      id = R.id.scrollView;
      NestedScrollView scrollView = ViewBindings.findChildViewById(rootView, id);
      if (scrollView == null) {
        break missingId;
      }

      id = R.id.signalChip;
      Chip signalChip = ViewBindings.findChildViewById(rootView, id);
      if (signalChip == null) {
        break missingId;
      }

      id = R.id.skeletonContainer;
      LinearLayout skeletonContainer = ViewBindings.findChildViewById(rootView, id);
      if (skeletonContainer == null) {
        break missingId;
      }

      id = R.id.statusPill;
      TextView statusPill = ViewBindings.findChildViewById(rootView, id);
      if (statusPill == null) {
        break missingId;
      }

      id = R.id.summaryRow;
      LinearLayout summaryRow = ViewBindings.findChildViewById(rootView, id);
      if (summaryRow == null) {
        break missingId;
      }

      id = R.id.summaryText;
      TextView summaryText = ViewBindings.findChildViewById(rootView, id);
      if (summaryText == null) {
        break missingId;
      }

      id = R.id.swipeRefresh;
      SwipeRefreshLayout swipeRefresh = ViewBindings.findChildViewById(rootView, id);
      if (swipeRefresh == null) {
        break missingId;
      }

      id = R.id.timelineContainer;
      LinearLayout timelineContainer = ViewBindings.findChildViewById(rootView, id);
      if (timelineContainer == null) {
        break missingId;
      }

      id = R.id.timelineEmptyBody;
      TextView timelineEmptyBody = ViewBindings.findChildViewById(rootView, id);
      if (timelineEmptyBody == null) {
        break missingId;
      }

      id = R.id.timelineEmptyGroup;
      LinearLayout timelineEmptyGroup = ViewBindings.findChildViewById(rootView, id);
      if (timelineEmptyGroup == null) {
        break missingId;
      }

      id = R.id.timelineEmptyTitle;
      TextView timelineEmptyTitle = ViewBindings.findChildViewById(rootView, id);
      if (timelineEmptyTitle == null) {
        break missingId;
      }

      id = R.id.timelineToggleButton;
      MaterialButton timelineToggleButton = ViewBindings.findChildViewById(rootView, id);
      if (timelineToggleButton == null) {
        break missingId;
      }

      // The last lookup. Once toolbar is found, every required view is in hand and control reaches
      // the constructor call.
      id = R.id.toolbar;
      MaterialToolbar toolbar = ViewBindings.findChildViewById(rootView, id);
      if (toolbar == null) {
        break missingId;
      }

      // The root is cast again for the rootView parameter, giving the same object as contextRoot.
      // The argument order mirrors the constructor's parameter list, which this call depends on
      // because the arguments are positional.
      return new ActivityLeadContextBinding((CoordinatorLayout) rootView, badgeRow, bestTimeRow,
          bestTimeText, bucketIcon, bucketPill, bucketText, callButton, contentContainer,
          contextRoot, dialBar, fieldsContainer, fieldsSection, followupCard, followupIcon,
          followupNoteText, followupOverdueText, followupText, lastNoteAccentBar, lastNoteCard,
          lastNoteDispositionPill, lastNoteDispositionSlot, lastNoteMetaText, lastNoteText,
          leadFinalStatusText, leadMetaText, leadNameText, leadPhoneText, notOnDeviceBody,
          notOnDeviceCard, reasonIcon, reasonRow, reasonText, refreshBanner, refreshBannerBody,
          refreshBannerIcon, refreshBannerRetry, refreshBannerTitle, scriptChevron, scriptHeader,
          scriptSection, scriptText, scriptTitleText, scrollView, signalChip, skeletonContainer,
          statusPill, summaryRow, summaryText, swipeRefresh, timelineContainer, timelineEmptyBody,
          timelineEmptyGroup, timelineEmptyTitle, timelineToggleButton, toolbar);
    }
    // Reached only through a break. getResourceName turns the numeric id back into a name of the
    // form package:id/entry, so a missing bestTimeRow yields a message ending in id/bestTimeRow
    // rather than a bare integer.
    String missingId = rootView.getResources().getResourceName(id);
    // Throwing here instead of returning null keeps the @NonNull promise on bind's result. A
    // caller never receives a binding with an unset field.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
