/*
 * Gives the calling-mode screen typed, non-null references to every widget in the
 * activity_calling_mode layout, so that callers never repeat id lookups or casts. The one-argument
 * inflate delegates to the three-argument inflate, which inflates the layout resource, attaches it
 * to a parent only on request, and hands the new root to bind. bind resolves each required child
 * by id, casts it to its field type and passes all of them to the private constructor, which
 * stores them in final fields. If any required child is absent, bind throws instead of returning a
 * partly filled binding. After construction the binding only holds references and keeps no other
 * state.
 */
package com.obletor.callertracker.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.widget.NestedScrollView;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.card.MaterialCardView;
import com.google.android.material.progressindicator.LinearProgressIndicator;
import com.obletor.callertracker.R;

/**
 * A holder of final view references for one inflated layout instance; each inflation or bind call
 * produces a separate binding, and the views it points to belong to that single hierarchy.
 */
public final class ActivityCallingModeBinding implements ViewBinding {
  /**
   * This is the same CoordinatorLayout object as the public root field; it stays private and is
   * exposed through getRoot so the class satisfies the ViewBinding contract.
   */
  @NonNull
  private final CoordinatorLayout rootView;

  /**
   * Every public field is final and set once by the constructor, so callers can change a view's
   * state (text, visibility, listeners) but can never point the field at a different view.
   */
  @NonNull
  public final LinearLayout actionBar;

  @NonNull
  public final LinearLayout actionRow;

  @NonNull
  public final TextView attemptSummary;

  @NonNull
  public final ImageView blockedIcon;

  @NonNull
  public final LinearLayout blockedStrip;

  @NonNull
  public final TextView blockedText;

  @NonNull
  public final ImageView bucketIcon;

  @NonNull
  public final TextView bucketLabel;

  @NonNull
  public final LinearLayout bucketRow;

  @NonNull
  public final MaterialButton callButton;

  @NonNull
  public final TextView callingTimelineEmptyHintText;

  @NonNull
  public final TextView callingTimelineEmptyText;

  @NonNull
  public final TextView exhaustedBody;

  @NonNull
  public final MaterialButton exhaustedExitButton;

  /**
   * This is declared as a plain ScrollView, whereas leadScroll is a NestedScrollView; a layout
   * change to either element's class must be matched by the field type, or the assignment in bind
   * throws ClassCastException.
   */
  @NonNull
  public final ScrollView exhaustedGroup;

  @NonNull
  public final ImageView exhaustedIcon;

  @NonNull
  public final MaterialButton exhaustedRefreshButton;

  @NonNull
  public final TextView exhaustedTitle;

  @NonNull
  public final MaterialButton exitButton;

  @NonNull
  public final MaterialCardView followupCard;

  @NonNull
  public final TextView followupDue;

  @NonNull
  public final ImageView followupIcon;

  @NonNull
  public final TextView followupNote;

  @NonNull
  public final TextView followupSectionLabel;

  @NonNull
  public final LinearLayout headerBar;

  /**
   * Declared as a bare View, so bind accepts any view class under this id, and callers get only
   * View methods without casting.
   */
  @NonNull
  public final View lastNoteAccent;

  @NonNull
  public final TextView lastNoteMeta;

  @NonNull
  public final TextView lastNoteText;

  @NonNull
  public final TextView leadFinalStatus;

  @NonNull
  public final TextView leadMeta;

  @NonNull
  public final TextView leadName;

  @NonNull
  public final TextView leadPhone;

  /**
   * Typed as the androidx NestedScrollView rather than the framework ScrollView, so the element
   * with this id must be that class or a subclass of it.
   */
  @NonNull
  public final NestedScrollView leadScroll;

  @NonNull
  public final LinearLayout loadingGroup;

  @NonNull
  public final TextView loadingLabel;

  @NonNull
  public final ImageView offlineIcon;

  @NonNull
  public final LinearLayout offlineStrip;

  @NonNull
  public final TextView offlineText;

  @NonNull
  public final MaterialButton pauseButton;

  @NonNull
  public final TextView pausedBodyText;

  @NonNull
  public final MaterialButton pausedExitButton;

  @NonNull
  public final LinearLayout pausedOverlay;

  @NonNull
  public final TextView queueReason;

  @NonNull
  public final TextView refreshErrorBody;

  @NonNull
  public final MaterialCardView refreshErrorGroup;

  @NonNull
  public final ImageView refreshErrorIcon;

  @NonNull
  public final TextView refreshErrorTitle;

  @NonNull
  public final MaterialButton resumeButton;

  /**
   * Holds the same object as the private rootView, taken in bind by casting the passed root rather
   * than by an id lookup, so it is never reported as missing.
   */
  @NonNull
  public final CoordinatorLayout root;

  @NonNull
  public final MaterialCardView scriptCard;

  @NonNull
  public final TextView scriptSectionLabel;

  @NonNull
  public final TextView scriptText;

  @NonNull
  public final TextView sessionHeaderText;

  /**
   * Holds the Material linear progress bar; only the reference is stored here, and its value and
   * range are set elsewhere.
   */
  @NonNull
  public final LinearProgressIndicator sessionProgress;

  @NonNull
  public final TextView sessionSubText;

  @NonNull
  public final MaterialButton skipButton;

  @NonNull
  public final MaterialCardView timelineEmpty;

  /**
   * The binding stores this RecyclerView as found; no adapter or layout manager is attached here,
   * so callers must set them before items can appear.
   */
  @NonNull
  public final RecyclerView timelineRecycler;

  @NonNull
  public final MaterialButton waitingNextButton;

  @NonNull
  public final LinearLayout waitingStrip;

  @NonNull
  public final TextView waitingText;

  /**
   * Only bind calls this private constructor, passing every view already resolved and non-null.
   * The parameter order must match the argument list in bind exactly, because many neighbours
   * share a type; swapping two TextView arguments would still compile and would silently wire the
   * wrong text to a field.
   */
  private ActivityCallingModeBinding(@NonNull CoordinatorLayout rootView,
      @NonNull LinearLayout actionBar, @NonNull LinearLayout actionRow,
      @NonNull TextView attemptSummary, @NonNull ImageView blockedIcon,
      @NonNull LinearLayout blockedStrip, @NonNull TextView blockedText,
      @NonNull ImageView bucketIcon, @NonNull TextView bucketLabel, @NonNull LinearLayout bucketRow,
      @NonNull MaterialButton callButton, @NonNull TextView callingTimelineEmptyHintText,
      @NonNull TextView callingTimelineEmptyText, @NonNull TextView exhaustedBody,
      @NonNull MaterialButton exhaustedExitButton, @NonNull ScrollView exhaustedGroup,
      @NonNull ImageView exhaustedIcon, @NonNull MaterialButton exhaustedRefreshButton,
      @NonNull TextView exhaustedTitle, @NonNull MaterialButton exitButton,
      @NonNull MaterialCardView followupCard, @NonNull TextView followupDue,
      @NonNull ImageView followupIcon, @NonNull TextView followupNote,
      @NonNull TextView followupSectionLabel, @NonNull LinearLayout headerBar,
      @NonNull View lastNoteAccent, @NonNull TextView lastNoteMeta, @NonNull TextView lastNoteText,
      @NonNull TextView leadFinalStatus, @NonNull TextView leadMeta, @NonNull TextView leadName,
      @NonNull TextView leadPhone, @NonNull NestedScrollView leadScroll,
      @NonNull LinearLayout loadingGroup, @NonNull TextView loadingLabel,
      @NonNull ImageView offlineIcon, @NonNull LinearLayout offlineStrip,
      @NonNull TextView offlineText, @NonNull MaterialButton pauseButton,
      @NonNull TextView pausedBodyText, @NonNull MaterialButton pausedExitButton,
      @NonNull LinearLayout pausedOverlay, @NonNull TextView queueReason,
      @NonNull TextView refreshErrorBody, @NonNull MaterialCardView refreshErrorGroup,
      @NonNull ImageView refreshErrorIcon, @NonNull TextView refreshErrorTitle,
      @NonNull MaterialButton resumeButton, @NonNull CoordinatorLayout root,
      @NonNull MaterialCardView scriptCard, @NonNull TextView scriptSectionLabel,
      @NonNull TextView scriptText, @NonNull TextView sessionHeaderText,
      @NonNull LinearProgressIndicator sessionProgress, @NonNull TextView sessionSubText,
      @NonNull MaterialButton skipButton, @NonNull MaterialCardView timelineEmpty,
      @NonNull RecyclerView timelineRecycler, @NonNull MaterialButton waitingNextButton,
      @NonNull LinearLayout waitingStrip, @NonNull TextView waitingText) {
    // There are no null checks here; the non-null guarantee on every field rests entirely on the
    // lookups bind performs before it constructs the object.
    this.rootView = rootView;
    this.actionBar = actionBar;
    this.actionRow = actionRow;
    this.attemptSummary = attemptSummary;
    this.blockedIcon = blockedIcon;
    this.blockedStrip = blockedStrip;
    this.blockedText = blockedText;
    this.bucketIcon = bucketIcon;
    this.bucketLabel = bucketLabel;
    this.bucketRow = bucketRow;
    this.callButton = callButton;
    this.callingTimelineEmptyHintText = callingTimelineEmptyHintText;
    this.callingTimelineEmptyText = callingTimelineEmptyText;
    this.exhaustedBody = exhaustedBody;
    this.exhaustedExitButton = exhaustedExitButton;
    this.exhaustedGroup = exhaustedGroup;
    this.exhaustedIcon = exhaustedIcon;
    this.exhaustedRefreshButton = exhaustedRefreshButton;
    this.exhaustedTitle = exhaustedTitle;
    this.exitButton = exitButton;
    this.followupCard = followupCard;
    this.followupDue = followupDue;
    this.followupIcon = followupIcon;
    this.followupNote = followupNote;
    this.followupSectionLabel = followupSectionLabel;
    this.headerBar = headerBar;
    this.lastNoteAccent = lastNoteAccent;
    this.lastNoteMeta = lastNoteMeta;
    this.lastNoteText = lastNoteText;
    this.leadFinalStatus = leadFinalStatus;
    this.leadMeta = leadMeta;
    this.leadName = leadName;
    this.leadPhone = leadPhone;
    this.leadScroll = leadScroll;
    this.loadingGroup = loadingGroup;
    this.loadingLabel = loadingLabel;
    this.offlineIcon = offlineIcon;
    this.offlineStrip = offlineStrip;
    this.offlineText = offlineText;
    this.pauseButton = pauseButton;
    this.pausedBodyText = pausedBodyText;
    this.pausedExitButton = pausedExitButton;
    this.pausedOverlay = pausedOverlay;
    this.queueReason = queueReason;
    this.refreshErrorBody = refreshErrorBody;
    this.refreshErrorGroup = refreshErrorGroup;
    this.refreshErrorIcon = refreshErrorIcon;
    this.refreshErrorTitle = refreshErrorTitle;
    this.resumeButton = resumeButton;
    // root receives the same reference as rootView, because bind passes the cast root view in both
    // positions.
    this.root = root;
    this.scriptCard = scriptCard;
    this.scriptSectionLabel = scriptSectionLabel;
    this.scriptText = scriptText;
    this.sessionHeaderText = sessionHeaderText;
    this.sessionProgress = sessionProgress;
    this.sessionSubText = sessionSubText;
    this.skipButton = skipButton;
    this.timelineEmpty = timelineEmpty;
    this.timelineRecycler = timelineRecycler;
    this.waitingNextButton = waitingNextButton;
    this.waitingStrip = waitingStrip;
    this.waitingText = waitingText;
  }

  /**
   * Implements ViewBinding by returning the top-level CoordinatorLayout; the covariant return type
   * spares callers a cast when they need coordinator-specific behaviour.
   */
  @Override
  @NonNull
  public CoordinatorLayout getRoot() {
    return rootView;
  }

  /**
   * Convenience overload for screens that supply their own content view: it passes a null parent
   * and no attachment, so the caller must add getRoot() to a hierarchy itself.
   */
  @NonNull
  public static ActivityCallingModeBinding inflate(@NonNull LayoutInflater inflater) {
    // With a null parent, LayoutInflater has no parent to build layout parameters from, so any
    // layout_ attributes on the layout's root element are not applied to the returned root.
    return inflate(inflater, null, false);
  }

  /**
   * Passing a parent lets the root's layout_ attributes be resolved against that container;
   * attachToParent decides whether the root is also added to it. Setting attachToParent to true
   * requires a non-null parent, because the addView call below dereferences it.
   */
  @NonNull
  public static ActivityCallingModeBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflation always passes false for attachment, so LayoutInflater returns the inflated root
    // itself rather than the parent; a true value here would return the parent, and bind would
    // then search the wrong view.
    View root = inflater.inflate(R.layout.activity_calling_mode, parent, false);
    if (attachToParent) {
      // Attachment is done manually after inflation, so the same inflated root can then be bound
      // whether or not it was attached.
      parent.addView(root);
    }
    // Hands off to bind, so inflated and pre-existing hierarchies go through one validation path
    // and fail the same way when a view is missing.
    return bind(root);
  }

  /**
   * Accepts an already inflated view whose top element is the CoordinatorLayout from this layout.
   * A root of any other class passes every child lookup but then fails with ClassCastException at
   * the casts near the end, not with the missing-view error.
   */
  @NonNull
  public static ActivityCallingModeBinding bind(@NonNull View rootView) {
    // Each required child is looked up in turn; the first missing one breaks out with its id.
    int id;
    // The labelled block is the failure path: a break skips the constructor call and falls through
    // to the exception code below, while success leaves the method via the return inside the
    // block.
    missingId: {
      // id is assigned before each lookup so that, at the moment of a break, it names the view
      // that failed. For example, if actionBar exists but actionRow does not, the break happens
      // with id equal to R.id.actionRow, and only that name reaches the exception message.
      id = R.id.actionBar;
      // The generic lookup infers its type from this local variable, so a view with the right id
      // but an incompatible class throws ClassCastException on this assignment instead of taking
      // the break.
      LinearLayout actionBar = ViewBindings.findChildViewById(rootView, id);
      if (actionBar == null) {
        break missingId;
      }

      // Lookups run in a fixed order, mostly alphabetical by id, so when several views are missing
      // only the first one in this order is reported.
      id = R.id.actionRow;
      LinearLayout actionRow = ViewBindings.findChildViewById(rootView, id);
      if (actionRow == null) {
        break missingId;
      }

      id = R.id.attemptSummary;
      TextView attemptSummary = ViewBindings.findChildViewById(rootView, id);
      if (attemptSummary == null) {
        break missingId;
      }

      id = R.id.blockedIcon;
      ImageView blockedIcon = ViewBindings.findChildViewById(rootView, id);
      if (blockedIcon == null) {
        break missingId;
      }

      id = R.id.blockedStrip;
      LinearLayout blockedStrip = ViewBindings.findChildViewById(rootView, id);
      if (blockedStrip == null) {
        break missingId;
      }

      id = R.id.blockedText;
      TextView blockedText = ViewBindings.findChildViewById(rootView, id);
      if (blockedText == null) {
        break missingId;
      }

      id = R.id.bucketIcon;
      ImageView bucketIcon = ViewBindings.findChildViewById(rootView, id);
      if (bucketIcon == null) {
        break missingId;
      }

      id = R.id.bucketLabel;
      TextView bucketLabel = ViewBindings.findChildViewById(rootView, id);
      if (bucketLabel == null) {
        break missingId;
      }

      id = R.id.bucketRow;
      LinearLayout bucketRow = ViewBindings.findChildViewById(rootView, id);
      if (bucketRow == null) {
        break missingId;
      }

      id = R.id.callButton;
      MaterialButton callButton = ViewBindings.findChildViewById(rootView, id);
      if (callButton == null) {
        break missingId;
      }

      id = R.id.callingTimelineEmptyHintText;
      TextView callingTimelineEmptyHintText = ViewBindings.findChildViewById(rootView, id);
      if (callingTimelineEmptyHintText == null) {
        break missingId;
      }

      id = R.id.callingTimelineEmptyText;
      TextView callingTimelineEmptyText = ViewBindings.findChildViewById(rootView, id);
      if (callingTimelineEmptyText == null) {
        break missingId;
      }

      id = R.id.exhaustedBody;
      TextView exhaustedBody = ViewBindings.findChildViewById(rootView, id);
      if (exhaustedBody == null) {
        break missingId;
      }

      id = R.id.exhaustedExitButton;
      MaterialButton exhaustedExitButton = ViewBindings.findChildViewById(rootView, id);
      if (exhaustedExitButton == null) {
        break missingId;
      }

      id = R.id.exhaustedGroup;
      // The ScrollView declared type means the exhausted-state container must be a ScrollView or
      // subclass; a NestedScrollView under this id would also pass, since it extends FrameLayout
      // rather than ScrollView only if the layout says so, and a mismatch fails on assignment.
      ScrollView exhaustedGroup = ViewBindings.findChildViewById(rootView, id);
      if (exhaustedGroup == null) {
        break missingId;
      }

      id = R.id.exhaustedIcon;
      ImageView exhaustedIcon = ViewBindings.findChildViewById(rootView, id);
      if (exhaustedIcon == null) {
        break missingId;
      }

      id = R.id.exhaustedRefreshButton;
      MaterialButton exhaustedRefreshButton = ViewBindings.findChildViewById(rootView, id);
      if (exhaustedRefreshButton == null) {
        break missingId;
      }

      id = R.id.exhaustedTitle;
      TextView exhaustedTitle = ViewBindings.findChildViewById(rootView, id);
      if (exhaustedTitle == null) {
        break missingId;
      }

      id = R.id.exitButton;
      MaterialButton exitButton = ViewBindings.findChildViewById(rootView, id);
      if (exitButton == null) {
        break missingId;
      }

      id = R.id.followupCard;
      MaterialCardView followupCard = ViewBindings.findChildViewById(rootView, id);
      if (followupCard == null) {
        break missingId;
      }

      id = R.id.followupDue;
      TextView followupDue = ViewBindings.findChildViewById(rootView, id);
      if (followupDue == null) {
        break missingId;
      }

      id = R.id.followupIcon;
      ImageView followupIcon = ViewBindings.findChildViewById(rootView, id);
      if (followupIcon == null) {
        break missingId;
      }

      id = R.id.followupNote;
      TextView followupNote = ViewBindings.findChildViewById(rootView, id);
      if (followupNote == null) {
        break missingId;
      }

      id = R.id.followupSectionLabel;
      TextView followupSectionLabel = ViewBindings.findChildViewById(rootView, id);
      if (followupSectionLabel == null) {
        break missingId;
      }

      id = R.id.headerBar;
      LinearLayout headerBar = ViewBindings.findChildViewById(rootView, id);
      if (headerBar == null) {
        break missingId;
      }

      id = R.id.lastNoteAccent;
      // Because the local is a bare View, any element carrying this id satisfies the check; only
      // absence triggers the break.
      View lastNoteAccent = ViewBindings.findChildViewById(rootView, id);
      if (lastNoteAccent == null) {
        break missingId;
      }

      id = R.id.lastNoteMeta;
      TextView lastNoteMeta = ViewBindings.findChildViewById(rootView, id);
      if (lastNoteMeta == null) {
        break missingId;
      }

      id = R.id.lastNoteText;
      TextView lastNoteText = ViewBindings.findChildViewById(rootView, id);
      if (lastNoteText == null) {
        break missingId;
      }

      id = R.id.leadFinalStatus;
      TextView leadFinalStatus = ViewBindings.findChildViewById(rootView, id);
      if (leadFinalStatus == null) {
        break missingId;
      }

      id = R.id.leadMeta;
      TextView leadMeta = ViewBindings.findChildViewById(rootView, id);
      if (leadMeta == null) {
        break missingId;
      }

      id = R.id.leadName;
      TextView leadName = ViewBindings.findChildViewById(rootView, id);
      if (leadName == null) {
        break missingId;
      }

      id = R.id.leadPhone;
      TextView leadPhone = ViewBindings.findChildViewById(rootView, id);
      if (leadPhone == null) {
        break missingId;
      }

      id = R.id.leadScroll;
      // A framework ScrollView under this id would not be assignable to NestedScrollView and would
      // throw ClassCastException here.
      NestedScrollView leadScroll = ViewBindings.findChildViewById(rootView, id);
      if (leadScroll == null) {
        break missingId;
      }

      id = R.id.loadingGroup;
      LinearLayout loadingGroup = ViewBindings.findChildViewById(rootView, id);
      if (loadingGroup == null) {
        break missingId;
      }

      id = R.id.loadingLabel;
      TextView loadingLabel = ViewBindings.findChildViewById(rootView, id);
      if (loadingLabel == null) {
        break missingId;
      }

      id = R.id.offlineIcon;
      ImageView offlineIcon = ViewBindings.findChildViewById(rootView, id);
      if (offlineIcon == null) {
        break missingId;
      }

      id = R.id.offlineStrip;
      LinearLayout offlineStrip = ViewBindings.findChildViewById(rootView, id);
      if (offlineStrip == null) {
        break missingId;
      }

      id = R.id.offlineText;
      TextView offlineText = ViewBindings.findChildViewById(rootView, id);
      if (offlineText == null) {
        break missingId;
      }

      id = R.id.pauseButton;
      MaterialButton pauseButton = ViewBindings.findChildViewById(rootView, id);
      if (pauseButton == null) {
        break missingId;
      }

      id = R.id.pausedBodyText;
      TextView pausedBodyText = ViewBindings.findChildViewById(rootView, id);
      if (pausedBodyText == null) {
        break missingId;
      }

      id = R.id.pausedExitButton;
      MaterialButton pausedExitButton = ViewBindings.findChildViewById(rootView, id);
      if (pausedExitButton == null) {
        break missingId;
      }

      id = R.id.pausedOverlay;
      LinearLayout pausedOverlay = ViewBindings.findChildViewById(rootView, id);
      if (pausedOverlay == null) {
        break missingId;
      }

      id = R.id.queueReason;
      TextView queueReason = ViewBindings.findChildViewById(rootView, id);
      if (queueReason == null) {
        break missingId;
      }

      id = R.id.refreshErrorBody;
      TextView refreshErrorBody = ViewBindings.findChildViewById(rootView, id);
      if (refreshErrorBody == null) {
        break missingId;
      }

      id = R.id.refreshErrorGroup;
      MaterialCardView refreshErrorGroup = ViewBindings.findChildViewById(rootView, id);
      if (refreshErrorGroup == null) {
        break missingId;
      }

      id = R.id.refreshErrorIcon;
      ImageView refreshErrorIcon = ViewBindings.findChildViewById(rootView, id);
      if (refreshErrorIcon == null) {
        break missingId;
      }

      id = R.id.refreshErrorTitle;
      TextView refreshErrorTitle = ViewBindings.findChildViewById(rootView, id);
      if (refreshErrorTitle == null) {
        break missingId;
      }

      id = R.id.resumeButton;
      MaterialButton resumeButton = ViewBindings.findChildViewById(rootView, id);
      if (resumeButton == null) {
        break missingId;
      }

      // The root is cast directly instead of looked up, so no id is set for it; this cast runs
      // after every earlier lookup has already succeeded.
      CoordinatorLayout root = (CoordinatorLayout) rootView;

      id = R.id.scriptCard;
      MaterialCardView scriptCard = ViewBindings.findChildViewById(rootView, id);
      if (scriptCard == null) {
        break missingId;
      }

      id = R.id.scriptSectionLabel;
      TextView scriptSectionLabel = ViewBindings.findChildViewById(rootView, id);
      if (scriptSectionLabel == null) {
        break missingId;
      }

      id = R.id.scriptText;
      TextView scriptText = ViewBindings.findChildViewById(rootView, id);
      if (scriptText == null) {
        break missingId;
      }

      id = R.id.sessionHeaderText;
      TextView sessionHeaderText = ViewBindings.findChildViewById(rootView, id);
      if (sessionHeaderText == null) {
        break missingId;
      }

      id = R.id.sessionProgress;
      // Must resolve to LinearProgressIndicator or a subclass; replacing it in the layout with
      // another progress widget breaks this assignment rather than the missing-id path.
      LinearProgressIndicator sessionProgress = ViewBindings.findChildViewById(rootView, id);
      if (sessionProgress == null) {
        break missingId;
      }

      id = R.id.sessionSubText;
      TextView sessionSubText = ViewBindings.findChildViewById(rootView, id);
      if (sessionSubText == null) {
        break missingId;
      }

      id = R.id.skipButton;
      MaterialButton skipButton = ViewBindings.findChildViewById(rootView, id);
      if (skipButton == null) {
        break missingId;
      }

      id = R.id.timelineEmpty;
      MaterialCardView timelineEmpty = ViewBindings.findChildViewById(rootView, id);
      if (timelineEmpty == null) {
        break missingId;
      }

      id = R.id.timelineRecycler;
      // Resolved like the other children; the RecyclerView is returned unconfigured to the caller.
      RecyclerView timelineRecycler = ViewBindings.findChildViewById(rootView, id);
      if (timelineRecycler == null) {
        break missingId;
      }

      id = R.id.waitingNextButton;
      MaterialButton waitingNextButton = ViewBindings.findChildViewById(rootView, id);
      if (waitingNextButton == null) {
        break missingId;
      }

      id = R.id.waitingStrip;
      LinearLayout waitingStrip = ViewBindings.findChildViewById(rootView, id);
      if (waitingStrip == null) {
        break missingId;
      }

      id = R.id.waitingText;
      TextView waitingText = ViewBindings.findChildViewById(rootView, id);
      if (waitingText == null) {
        break missingId;
      }

      // Reached only when every lookup found a view, so each argument is non-null; rootView is
      // cast a second time here and also passed again as root, giving both fields the same object.
      return new ActivityCallingModeBinding((CoordinatorLayout) rootView, actionBar, actionRow,
          attemptSummary, blockedIcon, blockedStrip, blockedText, bucketIcon, bucketLabel,
          bucketRow, callButton, callingTimelineEmptyHintText, callingTimelineEmptyText,
          exhaustedBody, exhaustedExitButton, exhaustedGroup, exhaustedIcon,
          exhaustedRefreshButton, exhaustedTitle, exitButton, followupCard, followupDue,
          followupIcon, followupNote, followupSectionLabel, headerBar, lastNoteAccent, lastNoteMeta,
          lastNoteText, leadFinalStatus, leadMeta, leadName, leadPhone, leadScroll, loadingGroup,
          loadingLabel, offlineIcon, offlineStrip, offlineText, pauseButton, pausedBodyText,
          pausedExitButton, pausedOverlay, queueReason, refreshErrorBody, refreshErrorGroup,
          refreshErrorIcon, refreshErrorTitle, resumeButton, root, scriptCard, scriptSectionLabel,
          scriptText, sessionHeaderText, sessionProgress, sessionSubText, skipButton, timelineEmpty,
          timelineRecycler, waitingNextButton, waitingStrip, waitingText);
    }
    // Reached only through a break, with id still holding the failing resource id. getResourceName
    // turns it into a full name of the form package:id/entry, so the message identifies the view
    // by name rather than by raw number.
    String missingId = rootView.getResources().getResourceName(id);
    // The failure is raised as NullPointerException with the resolved name appended, for example
    // "Missing required view with ID: <package>:id/waitingText" when waitingText is the first
    // missing view; no binding is returned and no partial state is kept.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
