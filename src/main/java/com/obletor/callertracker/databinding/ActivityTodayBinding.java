/*
 * Gives typed access to the views of the activity_today layout. Either inflate overload builds the
 * layout and hands its root to bind. bind looks up every required child by id in a fixed order,
 * stops at the first one missing and throws with that id's resource name. Only when all are found
 * does it call the private constructor. The root must be a LinearLayout and also fills todayRoot,
 * so getRoot and todayRoot return the same object; all fields are final, so a binding never moves
 * to another tree.
 */
package com.obletor.callertracker.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.widget.NestedScrollView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.appbar.MaterialToolbar;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.card.MaterialCardView;
import com.google.android.material.progressindicator.LinearProgressIndicator;
import com.obletor.callertracker.R;
import com.obletor.callertracker.ui.today.ProgressRingView;

public final class ActivityTodayBinding implements ViewBinding {
  /**
   * Same object as todayRoot, kept here so getRoot can meet the ViewBinding contract without
   * reaching through a public field.
   */
  @NonNull
  private final LinearLayout rootView;

  /**
   * A card plus three text views; being a MaterialCardView, it can be shown or hidden as one unit,
   * taking its children with it.
   */
  @NonNull
  public final MaterialCardView erpCard;

  @NonNull
  public final TextView erpMonthText;

  @NonNull
  public final TextView erpRankText;

  @NonNull
  public final TextView erpTodayText;

  @NonNull
  public final TextView monitorDetailText;

  /**
   * Typed as MaterialButton, so the Material button API is usable on it without a cast.
   */
  @NonNull
  public final MaterialButton monitorFixButton;

  @NonNull
  public final ImageView monitorStatusIcon;

  @NonNull
  public final TextView monitorStatusText;

  /**
   * A LinearLayout container rather than a single widget, so its visibility governs the monitor
   * views laid out inside it.
   */
  @NonNull
  public final LinearLayout monitorStrip;

  @NonNull
  public final TextView noticeBody;

  @NonNull
  public final ImageView noticeIcon;

  @NonNull
  public final TextView noticeTitle;

  @NonNull
  public final TextView notificationsBadge;

  /**
   * Typed only as a FrameLayout, so without a cast just ViewGroup and View methods apply; the
   * badge text is reached through notificationsBadge, not through this frame.
   */
  @NonNull
  public final FrameLayout notificationsBell;

  /**
   * The app's own ProgressRingView type, so the layout must declare that class under this id, or
   * the assignment in bind fails with ClassCastException.
   */
  @NonNull
  public final ProgressRingView progressRing;

  @NonNull
  public final TextView queueHintText;

  @NonNull
  public final ImageView ringCaptionIcon;

  @NonNull
  public final TextView ringCaptionText;

  @NonNull
  public final MaterialCardView ringCard;

  @NonNull
  public final FrameLayout ringFrame;

  @NonNull
  public final TextView ringLabelText;

  @NonNull
  public final TextView ringValueText;

  @NonNull
  public final MaterialCardView slaCard;

  @NonNull
  public final TextView slaText;

  @NonNull
  public final MaterialButton startCallingButton;

  @NonNull
  public final MaterialCardView syncCard;

  @NonNull
  public final MaterialButton syncNowButton;

  @NonNull
  public final ImageView syncStatusIcon;

  @NonNull
  public final TextView syncStatusText;

  @NonNull
  public final TextView talkCaptionText;

  @NonNull
  public final MaterialCardView talkCard;

  /**
   * A Material LinearProgressIndicator, so its progress is set through that component's API rather
   * than through a plain ProgressBar reference.
   */
  @NonNull
  public final LinearProgressIndicator talkProgress;

  @NonNull
  public final TextView talkSummaryText;

  @NonNull
  public final MaterialCardView tileConnected;

  @NonNull
  public final TextView tileConnectedValue;

  @NonNull
  public final MaterialCardView tileDue;

  @NonNull
  public final TextView tileDueLabel;

  @NonNull
  public final TextView tileDueValue;

  @NonNull
  public final MaterialCardView tileOverdue;

  @NonNull
  public final ImageView tileOverdueIcon;

  @NonNull
  public final TextView tileOverdueValue;

  @NonNull
  public final MaterialCardView tileUnsynced;

  @NonNull
  public final ImageView tileUnsyncedIcon;

  @NonNull
  public final TextView tileUnsyncedValue;

  @NonNull
  public final LinearLayout todayBottomBar;

  @NonNull
  public final LinearLayout todayContent;

  @NonNull
  public final MaterialCardView todayNotice;

  /**
   * Not looked up by id: bind fills it with the root view itself, so it is identical to getRoot().
   */
  @NonNull
  public final LinearLayout todayRoot;

  @NonNull
  public final NestedScrollView todayScroll;

  /**
   * Held like the other containers, so callers can switch it and todayContent independently
   * through their own visibility.
   */
  @NonNull
  public final LinearLayout todaySkeleton;

  @NonNull
  public final LinearLayout todayTiles;

  @NonNull
  public final MaterialToolbar toolbar;

  @NonNull
  public final MaterialButton updateButton;

  @NonNull
  public final MaterialCardView updateCard;

  @NonNull
  public final TextView updateText;

  /**
   * Called only from bind, after every argument has been found, so no field is ever null. Many
   * arguments share a type (TextView, MaterialCardView, ImageView), so the argument order must
   * match the call in bind exactly. Swapping two of them would still compile and silently bind the
   * wrong view.
   */
  private ActivityTodayBinding(@NonNull LinearLayout rootView, @NonNull MaterialCardView erpCard,
      @NonNull TextView erpMonthText, @NonNull TextView erpRankText, @NonNull TextView erpTodayText,
      @NonNull TextView monitorDetailText, @NonNull MaterialButton monitorFixButton,
      @NonNull ImageView monitorStatusIcon, @NonNull TextView monitorStatusText,
      @NonNull LinearLayout monitorStrip, @NonNull TextView noticeBody,
      @NonNull ImageView noticeIcon, @NonNull TextView noticeTitle,
      @NonNull TextView notificationsBadge, @NonNull FrameLayout notificationsBell,
      @NonNull ProgressRingView progressRing, @NonNull TextView queueHintText,
      @NonNull ImageView ringCaptionIcon, @NonNull TextView ringCaptionText,
      @NonNull MaterialCardView ringCard, @NonNull FrameLayout ringFrame,
      @NonNull TextView ringLabelText, @NonNull TextView ringValueText,
      @NonNull MaterialCardView slaCard, @NonNull TextView slaText,
      @NonNull MaterialButton startCallingButton, @NonNull MaterialCardView syncCard,
      @NonNull MaterialButton syncNowButton, @NonNull ImageView syncStatusIcon,
      @NonNull TextView syncStatusText, @NonNull TextView talkCaptionText,
      @NonNull MaterialCardView talkCard, @NonNull LinearProgressIndicator talkProgress,
      @NonNull TextView talkSummaryText, @NonNull MaterialCardView tileConnected,
      @NonNull TextView tileConnectedValue, @NonNull MaterialCardView tileDue,
      @NonNull TextView tileDueLabel, @NonNull TextView tileDueValue,
      @NonNull MaterialCardView tileOverdue, @NonNull ImageView tileOverdueIcon,
      @NonNull TextView tileOverdueValue, @NonNull MaterialCardView tileUnsynced,
      @NonNull ImageView tileUnsyncedIcon, @NonNull TextView tileUnsyncedValue,
      @NonNull LinearLayout todayBottomBar, @NonNull LinearLayout todayContent,
      @NonNull MaterialCardView todayNotice, @NonNull LinearLayout todayRoot,
      @NonNull NestedScrollView todayScroll, @NonNull LinearLayout todaySkeleton,
      @NonNull LinearLayout todayTiles, @NonNull MaterialToolbar toolbar,
      @NonNull MaterialButton updateButton, @NonNull MaterialCardView updateCard,
      @NonNull TextView updateText) {
    this.rootView = rootView;
    this.erpCard = erpCard;
    this.erpMonthText = erpMonthText;
    this.erpRankText = erpRankText;
    this.erpTodayText = erpTodayText;
    this.monitorDetailText = monitorDetailText;
    this.monitorFixButton = monitorFixButton;
    this.monitorStatusIcon = monitorStatusIcon;
    this.monitorStatusText = monitorStatusText;
    this.monitorStrip = monitorStrip;
    this.noticeBody = noticeBody;
    this.noticeIcon = noticeIcon;
    this.noticeTitle = noticeTitle;
    this.notificationsBadge = notificationsBadge;
    this.notificationsBell = notificationsBell;
    this.progressRing = progressRing;
    this.queueHintText = queueHintText;
    this.ringCaptionIcon = ringCaptionIcon;
    this.ringCaptionText = ringCaptionText;
    this.ringCard = ringCard;
    this.ringFrame = ringFrame;
    this.ringLabelText = ringLabelText;
    this.ringValueText = ringValueText;
    this.slaCard = slaCard;
    this.slaText = slaText;
    this.startCallingButton = startCallingButton;
    this.syncCard = syncCard;
    this.syncNowButton = syncNowButton;
    this.syncStatusIcon = syncStatusIcon;
    this.syncStatusText = syncStatusText;
    this.talkCaptionText = talkCaptionText;
    this.talkCard = talkCard;
    this.talkProgress = talkProgress;
    this.talkSummaryText = talkSummaryText;
    this.tileConnected = tileConnected;
    this.tileConnectedValue = tileConnectedValue;
    this.tileDue = tileDue;
    this.tileDueLabel = tileDueLabel;
    this.tileDueValue = tileDueValue;
    this.tileOverdue = tileOverdue;
    this.tileOverdueIcon = tileOverdueIcon;
    this.tileOverdueValue = tileOverdueValue;
    this.tileUnsynced = tileUnsynced;
    this.tileUnsyncedIcon = tileUnsyncedIcon;
    this.tileUnsyncedValue = tileUnsyncedValue;
    this.todayBottomBar = todayBottomBar;
    this.todayContent = todayContent;
    this.todayNotice = todayNotice;
    this.todayRoot = todayRoot;
    this.todayScroll = todayScroll;
    this.todaySkeleton = todaySkeleton;
    this.todayTiles = todayTiles;
    this.toolbar = toolbar;
    this.updateButton = updateButton;
    this.updateCard = updateCard;
    this.updateText = updateText;
  }

  /**
   * Returns the root of the bound tree, the same LinearLayout that todayRoot holds.
   */
  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  /**
   * No parent: the layout gets no parent layout params and stays detached until the caller places
   * getRoot() somewhere.
   */
  @NonNull
  public static ActivityTodayBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityTodayBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflating with attach set to false keeps root as the layout's own top view, since attaching
    // here would return the parent instead. A non-null parent still supplies layout params for the
    // root.
    View root = inflater.inflate(R.layout.activity_today, parent, false);
    // A true attachToParent needs a non-null parent, since the view is then added to it by hand.
    if (attachToParent) {
      parent.addView(root);
    }
    // bind runs after any attaching, so if a view is missing, the exception leaves the root
    // already added to the parent.
    return bind(root);
  }

  /**
   * Also works on a tree inflated elsewhere, as long as its root is a LinearLayout holding every
   * required id below it.
   */
  @NonNull
  public static ActivityTodayBinding bind(@NonNull View rootView) {
    // Leaves the block at the first missing view, with id naming it.
    int id;
    // Lookups run in the order written and exit at the first null. If both slaText and updateText
    // were absent, id would still hold R.id.slaText when the block is left, so the message names
    // only slaText; after fixing it, the next bind would report updateText.
    missingId: {
      // Each id is stored before its lookup, so after a break id names the view that failed rather
      // than the last one found.
      id = R.id.erpCard;
      // findChildViewById searches the views below rootView and skips rootView itself, which is
      // why todayRoot is taken by cast further down.
      MaterialCardView erpCard = ViewBindings.findChildViewById(rootView, id);
      if (erpCard == null) {
        break missingId;
      }

      id = R.id.erpMonthText;
      TextView erpMonthText = ViewBindings.findChildViewById(rootView, id);
      if (erpMonthText == null) {
        break missingId;
      }

      id = R.id.erpRankText;
      TextView erpRankText = ViewBindings.findChildViewById(rootView, id);
      if (erpRankText == null) {
        break missingId;
      }

      id = R.id.erpTodayText;
      TextView erpTodayText = ViewBindings.findChildViewById(rootView, id);
      if (erpTodayText == null) {
        break missingId;
      }

      id = R.id.monitorDetailText;
      TextView monitorDetailText = ViewBindings.findChildViewById(rootView, id);
      if (monitorDetailText == null) {
        break missingId;
      }

      id = R.id.monitorFixButton;
      MaterialButton monitorFixButton = ViewBindings.findChildViewById(rootView, id);
      if (monitorFixButton == null) {
        break missingId;
      }

      id = R.id.monitorStatusIcon;
      ImageView monitorStatusIcon = ViewBindings.findChildViewById(rootView, id);
      if (monitorStatusIcon == null) {
        break missingId;
      }

      id = R.id.monitorStatusText;
      TextView monitorStatusText = ViewBindings.findChildViewById(rootView, id);
      if (monitorStatusText == null) {
        break missingId;
      }

      id = R.id.monitorStrip;
      // Assigned to a LinearLayout variable, so a different container type under this id throws
      // ClassCastException here rather than returning null.
      LinearLayout monitorStrip = ViewBindings.findChildViewById(rootView, id);
      if (monitorStrip == null) {
        break missingId;
      }

      id = R.id.noticeBody;
      TextView noticeBody = ViewBindings.findChildViewById(rootView, id);
      if (noticeBody == null) {
        break missingId;
      }

      id = R.id.noticeIcon;
      ImageView noticeIcon = ViewBindings.findChildViewById(rootView, id);
      if (noticeIcon == null) {
        break missingId;
      }

      id = R.id.noticeTitle;
      TextView noticeTitle = ViewBindings.findChildViewById(rootView, id);
      if (noticeTitle == null) {
        break missingId;
      }

      id = R.id.notificationsBadge;
      TextView notificationsBadge = ViewBindings.findChildViewById(rootView, id);
      if (notificationsBadge == null) {
        break missingId;
      }

      id = R.id.notificationsBell;
      FrameLayout notificationsBell = ViewBindings.findChildViewById(rootView, id);
      if (notificationsBell == null) {
        break missingId;
      }

      id = R.id.progressRing;
      // The custom view type is checked at this assignment, so an id reused on another view class
      // fails here instead of reaching the constructor.
      ProgressRingView progressRing = ViewBindings.findChildViewById(rootView, id);
      if (progressRing == null) {
        break missingId;
      }

      id = R.id.queueHintText;
      TextView queueHintText = ViewBindings.findChildViewById(rootView, id);
      if (queueHintText == null) {
        break missingId;
      }

      id = R.id.ringCaptionIcon;
      ImageView ringCaptionIcon = ViewBindings.findChildViewById(rootView, id);
      if (ringCaptionIcon == null) {
        break missingId;
      }

      id = R.id.ringCaptionText;
      TextView ringCaptionText = ViewBindings.findChildViewById(rootView, id);
      if (ringCaptionText == null) {
        break missingId;
      }

      id = R.id.ringCard;
      MaterialCardView ringCard = ViewBindings.findChildViewById(rootView, id);
      if (ringCard == null) {
        break missingId;
      }

      id = R.id.ringFrame;
      FrameLayout ringFrame = ViewBindings.findChildViewById(rootView, id);
      if (ringFrame == null) {
        break missingId;
      }

      id = R.id.ringLabelText;
      TextView ringLabelText = ViewBindings.findChildViewById(rootView, id);
      if (ringLabelText == null) {
        break missingId;
      }

      id = R.id.ringValueText;
      TextView ringValueText = ViewBindings.findChildViewById(rootView, id);
      if (ringValueText == null) {
        break missingId;
      }

      id = R.id.slaCard;
      MaterialCardView slaCard = ViewBindings.findChildViewById(rootView, id);
      if (slaCard == null) {
        break missingId;
      }

      id = R.id.slaText;
      TextView slaText = ViewBindings.findChildViewById(rootView, id);
      if (slaText == null) {
        break missingId;
      }

      id = R.id.startCallingButton;
      MaterialButton startCallingButton = ViewBindings.findChildViewById(rootView, id);
      if (startCallingButton == null) {
        break missingId;
      }

      id = R.id.syncCard;
      MaterialCardView syncCard = ViewBindings.findChildViewById(rootView, id);
      if (syncCard == null) {
        break missingId;
      }

      id = R.id.syncNowButton;
      MaterialButton syncNowButton = ViewBindings.findChildViewById(rootView, id);
      if (syncNowButton == null) {
        break missingId;
      }

      id = R.id.syncStatusIcon;
      ImageView syncStatusIcon = ViewBindings.findChildViewById(rootView, id);
      if (syncStatusIcon == null) {
        break missingId;
      }

      id = R.id.syncStatusText;
      TextView syncStatusText = ViewBindings.findChildViewById(rootView, id);
      if (syncStatusText == null) {
        break missingId;
      }

      id = R.id.talkCaptionText;
      TextView talkCaptionText = ViewBindings.findChildViewById(rootView, id);
      if (talkCaptionText == null) {
        break missingId;
      }

      id = R.id.talkCard;
      MaterialCardView talkCard = ViewBindings.findChildViewById(rootView, id);
      if (talkCard == null) {
        break missingId;
      }

      id = R.id.talkProgress;
      // As with the other typed lookups, a plain ProgressBar under this id would fail the cast
      // here.
      LinearProgressIndicator talkProgress = ViewBindings.findChildViewById(rootView, id);
      if (talkProgress == null) {
        break missingId;
      }

      id = R.id.talkSummaryText;
      TextView talkSummaryText = ViewBindings.findChildViewById(rootView, id);
      if (talkSummaryText == null) {
        break missingId;
      }

      id = R.id.tileConnected;
      MaterialCardView tileConnected = ViewBindings.findChildViewById(rootView, id);
      if (tileConnected == null) {
        break missingId;
      }

      id = R.id.tileConnectedValue;
      TextView tileConnectedValue = ViewBindings.findChildViewById(rootView, id);
      if (tileConnectedValue == null) {
        break missingId;
      }

      id = R.id.tileDue;
      MaterialCardView tileDue = ViewBindings.findChildViewById(rootView, id);
      if (tileDue == null) {
        break missingId;
      }

      id = R.id.tileDueLabel;
      TextView tileDueLabel = ViewBindings.findChildViewById(rootView, id);
      if (tileDueLabel == null) {
        break missingId;
      }

      id = R.id.tileDueValue;
      TextView tileDueValue = ViewBindings.findChildViewById(rootView, id);
      if (tileDueValue == null) {
        break missingId;
      }

      id = R.id.tileOverdue;
      MaterialCardView tileOverdue = ViewBindings.findChildViewById(rootView, id);
      if (tileOverdue == null) {
        break missingId;
      }

      id = R.id.tileOverdueIcon;
      ImageView tileOverdueIcon = ViewBindings.findChildViewById(rootView, id);
      if (tileOverdueIcon == null) {
        break missingId;
      }

      id = R.id.tileOverdueValue;
      TextView tileOverdueValue = ViewBindings.findChildViewById(rootView, id);
      if (tileOverdueValue == null) {
        break missingId;
      }

      id = R.id.tileUnsynced;
      MaterialCardView tileUnsynced = ViewBindings.findChildViewById(rootView, id);
      if (tileUnsynced == null) {
        break missingId;
      }

      id = R.id.tileUnsyncedIcon;
      ImageView tileUnsyncedIcon = ViewBindings.findChildViewById(rootView, id);
      if (tileUnsyncedIcon == null) {
        break missingId;
      }

      id = R.id.tileUnsyncedValue;
      TextView tileUnsyncedValue = ViewBindings.findChildViewById(rootView, id);
      if (tileUnsyncedValue == null) {
        break missingId;
      }

      id = R.id.todayBottomBar;
      LinearLayout todayBottomBar = ViewBindings.findChildViewById(rootView, id);
      if (todayBottomBar == null) {
        break missingId;
      }

      id = R.id.todayContent;
      LinearLayout todayContent = ViewBindings.findChildViewById(rootView, id);
      if (todayContent == null) {
        break missingId;
      }

      id = R.id.todayNotice;
      MaterialCardView todayNotice = ViewBindings.findChildViewById(rootView, id);
      if (todayNotice == null) {
        break missingId;
      }

      // The root needs no lookup and cannot be missing, so there is no break. A root that is not a
      // LinearLayout throws ClassCastException here, before the remaining lookups run.
      LinearLayout todayRoot = (LinearLayout) rootView;

      // id still holds todayNotice's id at this point but is reassigned before any later break can
      // read it.
      id = R.id.todayScroll;
      NestedScrollView todayScroll = ViewBindings.findChildViewById(rootView, id);
      if (todayScroll == null) {
        break missingId;
      }

      id = R.id.todaySkeleton;
      LinearLayout todaySkeleton = ViewBindings.findChildViewById(rootView, id);
      if (todaySkeleton == null) {
        break missingId;
      }

      id = R.id.todayTiles;
      LinearLayout todayTiles = ViewBindings.findChildViewById(rootView, id);
      if (todayTiles == null) {
        break missingId;
      }

      id = R.id.toolbar;
      MaterialToolbar toolbar = ViewBindings.findChildViewById(rootView, id);
      if (toolbar == null) {
        break missingId;
      }

      id = R.id.updateButton;
      MaterialButton updateButton = ViewBindings.findChildViewById(rootView, id);
      if (updateButton == null) {
        break missingId;
      }

      id = R.id.updateCard;
      MaterialCardView updateCard = ViewBindings.findChildViewById(rootView, id);
      if (updateCard == null) {
        break missingId;
      }

      id = R.id.updateText;
      TextView updateText = ViewBindings.findChildViewById(rootView, id);
      if (updateText == null) {
        break missingId;
      }

      // Reached only when no lookup broke out. The cast repeats the one made for todayRoot, so it
      // cannot fail at this point.
      return new ActivityTodayBinding((LinearLayout) rootView, erpCard, erpMonthText, erpRankText,
          erpTodayText, monitorDetailText, monitorFixButton, monitorStatusIcon, monitorStatusText,
          monitorStrip, noticeBody, noticeIcon, noticeTitle, notificationsBadge, notificationsBell,
          progressRing, queueHintText, ringCaptionIcon, ringCaptionText, ringCard, ringFrame,
          ringLabelText, ringValueText, slaCard, slaText, startCallingButton, syncCard,
          syncNowButton, syncStatusIcon, syncStatusText, talkCaptionText, talkCard, talkProgress,
          talkSummaryText, tileConnected, tileConnectedValue, tileDue, tileDueLabel, tileDueValue,
          tileOverdue, tileOverdueIcon, tileOverdueValue, tileUnsynced, tileUnsyncedIcon,
          tileUnsyncedValue, todayBottomBar, todayContent, todayNotice, todayRoot, todayScroll,
          todaySkeleton, todayTiles, toolbar, updateButton, updateCard, updateText);
    }
    // Reached only through a break. getResourceName gives the name in package:type/entry form, so
    // the message ends with the missing view's id name, such as id/slaText.
    String missingId = rootView.getResources().getResourceName(id);
    // Both inflate overloads surface this same exception, because each ends by calling bind.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
