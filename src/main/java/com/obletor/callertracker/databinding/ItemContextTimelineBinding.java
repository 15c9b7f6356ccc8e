/*
 * Binds the item_context_timeline row, exposing an accent bar, a disposition pill, extra, meta and
 * note texts, and a sentiment icon. inflate inflates the layout and always finishes in bind, which
 * checks the six children by id in a fixed order. bind builds the binding only when none is
 * missing; otherwise it throws a NullPointerException naming the first absent child.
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

public final class ItemContextTimelineBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  /**
   * Declared as a bare View, so it offers only View operations such as visibility or background
   * changes without a cast.
   */
  @NonNull
  public final View timelineAccentBar;

  @NonNull
  public final TextView timelineDispositionPill;

  @NonNull
  public final TextView timelineExtraText;

  @NonNull
  public final TextView timelineMetaText;

  @NonNull
  public final TextView timelineNoteText;

  @NonNull
  public final ImageView timelineSentimentIcon;

  /**
   * Used only by bind, which passes views it has already verified are non-null.
   */
  private ItemContextTimelineBinding(@NonNull LinearLayout rootView,
      @NonNull View timelineAccentBar, @NonNull TextView timelineDispositionPill,
      @NonNull TextView timelineExtraText, @NonNull TextView timelineMetaText,
      @NonNull TextView timelineNoteText, @NonNull ImageView timelineSentimentIcon) {
    this.rootView = rootView;
    this.timelineAccentBar = timelineAccentBar;
    this.timelineDispositionPill = timelineDispositionPill;
    this.timelineExtraText = timelineExtraText;
    this.timelineMetaText = timelineMetaText;
    this.timelineNoteText = timelineNoteText;
    this.timelineSentimentIcon = timelineSentimentIcon;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemContextTimelineBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemContextTimelineBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToParent is applied manually below rather than by the inflater; passing true with a
    // null parent fails at addView.
    View root = inflater.inflate(R.layout.item_context_timeline, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemContextTimelineBinding bind(@NonNull View rootView) {
    // Keeps the id of the child being looked up so a missing one can be reported by name.
    int id;
    // Order is accent bar, disposition pill, extra, meta, note, sentiment icon. For example, if
    // only timelineNoteText is absent, the first four lookups succeed, the fifth breaks out, and
    // id holds R.id.timelineNoteText.
    missingId: {
      id = R.id.timelineAccentBar;
      View timelineAccentBar = ViewBindings.findChildViewById(rootView, id);
      if (timelineAccentBar == null) {
        break missingId;
      }

      id = R.id.timelineDispositionPill;
      TextView timelineDispositionPill = ViewBindings.findChildViewById(rootView, id);
      if (timelineDispositionPill == null) {
        break missingId;
      }

      id = R.id.timelineExtraText;
      TextView timelineExtraText = ViewBindings.findChildViewById(rootView, id);
      if (timelineExtraText == null) {
        break missingId;
      }

      id = R.id.timelineMetaText;
      TextView timelineMetaText = ViewBindings.findChildViewById(rootView, id);
      if (timelineMetaText == null) {
        break missingId;
      }

      id = R.id.timelineNoteText;
      TextView timelineNoteText = ViewBindings.findChildViewById(rootView, id);
      if (timelineNoteText == null) {
        break missingId;
      }

      id = R.id.timelineSentimentIcon;
      ImageView timelineSentimentIcon = ViewBindings.findChildViewById(rootView, id);
      if (timelineSentimentIcon == null) {
        break missingId;
      }

      // The cast requires the layout root to be a LinearLayout; otherwise a ClassCastException is
      // thrown after all six lookups pass.
      return new ItemContextTimelineBinding((LinearLayout) rootView, timelineAccentBar,
          timelineDispositionPill, timelineExtraText, timelineMetaText, timelineNoteText,
          timelineSentimentIcon);
    }
    // Only the break paths reach this point, so the message names the first missing id in
    // package:id/name form.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
