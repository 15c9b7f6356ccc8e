/*
 * Holds the eight views of one item_calling_timeline row: an accent bar, caller, disposition,
 * note, when and sentiment texts, a sentiment icon and the row that groups the sentiment views.
 * inflate creates the tree and defers to bind, which finds each child by id in a fixed order and
 * builds the binding only when all eight exist. If any is absent, bind throws a
 * NullPointerException naming that id, so a partly bound row can never reach the caller.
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

import com.obletor.callertracker.R;

public final class ItemCallingTimelineBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  /**
   * Typed as a plain View, so only View methods such as background or visibility changes are
   * available without a cast.
   */
  @NonNull
  public final View timelineAccentBar;

  @NonNull
  public final TextView timelineCaller;

  @NonNull
  public final TextView timelineDisposition;

  @NonNull
  public final TextView timelineNote;

  @NonNull
  public final TextView timelineSentiment;

  @NonNull
  public final ImageView timelineSentimentIcon;

  /**
   * Held as its own field so the whole sentiment group can be shown or hidden at once,
   * independently of the icon and text it contains.
   */
  @NonNull
  public final LinearLayout timelineSentimentRow;

  @NonNull
  public final TextView timelineWhen;

  /**
   * Only bind invokes this, with every argument already checked for null.
   */
  private ItemCallingTimelineBinding(@NonNull LinearLayout rootView,
      @NonNull View timelineAccentBar, @NonNull TextView timelineCaller,
      @NonNull TextView timelineDisposition, @NonNull TextView timelineNote,
      @NonNull TextView timelineSentiment, @NonNull ImageView timelineSentimentIcon,
      @NonNull LinearLayout timelineSentimentRow, @NonNull TextView timelineWhen) {
    this.rootView = rootView;
    this.timelineAccentBar = timelineAccentBar;
    this.timelineCaller = timelineCaller;
    this.timelineDisposition = timelineDisposition;
    this.timelineNote = timelineNote;
    this.timelineSentiment = timelineSentiment;
    this.timelineSentimentIcon = timelineSentimentIcon;
    this.timelineSentimentRow = timelineSentimentRow;
    this.timelineWhen = timelineWhen;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemCallingTimelineBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemCallingTimelineBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent supplies layout params but is not attached to by the inflater; with
    // attachToParent true, the explicit addView below requires a non-null parent.
    View root = inflater.inflate(R.layout.item_calling_timeline, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemCallingTimelineBinding bind(@NonNull View rootView) {
    // Keeps the id of the child being looked up so a missing one can be reported by name.
    int id;
    // Lookups run in declaration order: accent bar, caller, disposition, note, sentiment,
    // sentiment icon, sentiment row, when. If the first seven are found and timelineWhen is
    // missing, the break leaves id equal to R.id.timelineWhen and the return below is skipped.
    missingId: {
      id = R.id.timelineAccentBar;
      // ViewBindings.findChildViewById searches below rootView, so views nested inside
      // intermediate layouts are still found by id.
      View timelineAccentBar = ViewBindings.findChildViewById(rootView, id);
      if (timelineAccentBar == null) {
        break missingId;
      }

      id = R.id.timelineCaller;
      TextView timelineCaller = ViewBindings.findChildViewById(rootView, id);
      if (timelineCaller == null) {
        break missingId;
      }

      id = R.id.timelineDisposition;
      TextView timelineDisposition = ViewBindings.findChildViewById(rootView, id);
      if (timelineDisposition == null) {
        break missingId;
      }

      id = R.id.timelineNote;
      TextView timelineNote = ViewBindings.findChildViewById(rootView, id);
      if (timelineNote == null) {
        break missingId;
      }

      id = R.id.timelineSentiment;
      TextView timelineSentiment = ViewBindings.findChildViewById(rootView, id);
      if (timelineSentiment == null) {
        break missingId;
      }

      id = R.id.timelineSentimentIcon;
      ImageView timelineSentimentIcon = ViewBindings.findChildViewById(rootView, id);
      if (timelineSentimentIcon == null) {
        break missingId;
      }

      id = R.id.timelineSentimentRow;
      LinearLayout timelineSentimentRow = ViewBindings.findChildViewById(rootView, id);
      if (timelineSentimentRow == null) {
        break missingId;
      }

      id = R.id.timelineWhen;
      TextView timelineWhen = ViewBindings.findChildViewById(rootView, id);
      if (timelineWhen == null) {
        break missingId;
      }

      // The cast requires the layout's root to be a LinearLayout; any other root class throws
      // ClassCastException even after all eight lookups succeed.
      return new ItemCallingTimelineBinding((LinearLayout) rootView, timelineAccentBar,
          timelineCaller, timelineDisposition, timelineNote, timelineSentiment,
          timelineSentimentIcon, timelineSentimentRow, timelineWhen);
    }
    // Reached only through a break, so id always names the first child found missing, rendered in
    // package:id/name form.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
