/*
 * Gives screen code typed, non-null references to the views of the activity_disposition layout, so
 * those views can be reached as fields instead of being searched for by ID. An instance is
 * obtained from one of the two inflate methods, which build the view tree from the layout and pass
 * its root to bind, or from bind directly on a tree that already exists. bind resolves each
 * required view beneath the root and calls the private constructor only when all of them are
 * present. The constructor stores the views in final fields. If any view is missing, binding stops
 * with a NullPointerException naming its resource ID, so a half-filled instance is never returned.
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
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.card.MaterialCardView;
import com.google.android.material.chip.ChipGroup;
import com.google.android.material.materialswitch.MaterialSwitch;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.obletor.callertracker.R;

/**
 * Instances are immutable. Every field is final and assigned once in the private constructor, so
 * the only way to get one is through bind or through the inflate methods that end in bind. The
 * object holds strong references to the views, so the whole view tree stays reachable for as long
 * as the binding itself is referenced.
 */
public final class ActivityDispositionBinding implements ViewBinding {
  /**
   * Root of the bound tree, returned by getRoot. bind passes this same object here and as
   * dispositionRoot, so the two fields always refer to one view.
   */
  @NonNull
  private final LinearLayout rootView;

  /**
   * Each of the 61 public fields is final and non-null once construction succeeds, because bind
   * refuses to build an instance when any lookup returns null. Callers can therefore use these
   * fields without null checks.
   */
  @NonNull
  public final MaterialButton addNoteButton;

  @NonNull
  public final LinearLayout bottomBar;

  @NonNull
  public final LinearLayout bottomBarContent;

  @NonNull
  public final TextView callSummaryText;

  @NonNull
  public final MaterialButton cancelButton;

  @NonNull
  public final MaterialCardView contactCard;

  @NonNull
  public final TextInputEditText contactInput;

  @NonNull
  public final TextInputLayout contactLayout;

  @NonNull
  public final MaterialSwitch contactSwitch;

  @NonNull
  public final LinearLayout contentColumn;

  @NonNull
  public final LinearLayout detailsSection;

  @NonNull
  public final TextView dispositionErrorText;

  @NonNull
  public final ChipGroup dispositionGroup;

  /**
   * Unlike the other public fields, this one is not found by ID. bind casts the root itself into
   * it, because a lookup that searches only among the root's descendants could never return the
   * root.
   */
  @NonNull
  public final LinearLayout dispositionRoot;

  @NonNull
  public final ScrollView dispositionScroll;

  @NonNull
  public final TextView durationCaptionText;

  @NonNull
  public final MaterialCardView durationCard;

  @NonNull
  public final TextView durationValueText;

  @NonNull
  public final LinearLayout finalStatusContainer;

  @NonNull
  public final LinearLayout followupAlarmWarning;

  @NonNull
  public final ImageView followupAlarmWarningChevron;

  @NonNull
  public final TextView followupAlarmWarningText;

  @NonNull
  public final MaterialButton followupChangeButton;

  @NonNull
  public final TextView followupErrorText;

  @NonNull
  public final TextView followupLabel;

  @NonNull
  public final ChipGroup followupQuickPickGroup;

  @NonNull
  public final TextView followupReminderHint;

  @NonNull
  public final TextView followupRollText;

  @NonNull
  public final LinearLayout followupSection;

  @NonNull
  public final MaterialCardView followupValueCard;

  @NonNull
  public final TextView followupValueText;

  @NonNull
  public final TextView leadFinalStatusText;

  @NonNull
  public final TextView leadHeaderText;

  @NonNull
  public final TextView leadPhoneText;

  @NonNull
  public final MaterialButton moreButton;

  @NonNull
  public final TextView notAnsweredText;

  @NonNull
  public final MaterialCardView noteCard;

  @NonNull
  public final TextView noteComposedLabel;

  @NonNull
  public final TextView noteComposedText;

  @NonNull
  public final TextView noteHeading;

  @NonNull
  public final TextInputEditText notesInput;

  @NonNull
  public final TextInputLayout notesLayout;

  @NonNull
  public final MaterialCardView outcomeCard;

  @NonNull
  public final TextView outcomeHeading;

  @NonNull
  public final TextView practiceRibbon;

  @NonNull
  public final TextView queueBannerText;

  @NonNull
  public final ChipGroup reasonGroup;

  @NonNull
  public final TextView reasonLabel;

  @NonNull
  public final MaterialButton saveButton;

  @NonNull
  public final TextView saveHintText;

  @NonNull
  public final MaterialCardView sentimentCard;

  @NonNull
  public final ChipGroup sentimentGroup;

  @NonNull
  public final TextView sentimentHint;

  @NonNull
  public final TextView sentimentLabel;

  @NonNull
  public final TextView suggestionText;

  @NonNull
  public final ChipGroup templateGroup;

  @NonNull
  public final TextView templateLabel;

  @NonNull
  public final LinearLayout templateSkeleton;

  @NonNull
  public final LinearLayout typedFieldsContainer;

  @NonNull
  public final TextView typedFieldsLabel;

  @NonNull
  public final TextView voiceStatusText;

  /**
   * Only bind calls this, and only after all lookups have succeeded. The constructor does no
   * checking of its own and stores each argument exactly as given. Arguments are matched by
   * position and many of them share a type, mostly TextView. Reordering the parameters here
   * without reordering the call in bind would still compile, but it would attach fields to the
   * wrong views.
   */
  private ActivityDispositionBinding(@NonNull LinearLayout rootView,
      @NonNull MaterialButton addNoteButton, @NonNull LinearLayout bottomBar,
      @NonNull LinearLayout bottomBarContent, @NonNull TextView callSummaryText,
      @NonNull MaterialButton cancelButton, @NonNull MaterialCardView contactCard,
      @NonNull TextInputEditText contactInput, @NonNull TextInputLayout contactLayout,
      @NonNull MaterialSwitch contactSwitch, @NonNull LinearLayout contentColumn,
      @NonNull LinearLayout detailsSection, @NonNull TextView dispositionErrorText,
      @NonNull ChipGroup dispositionGroup, @NonNull LinearLayout dispositionRoot,
      @NonNull ScrollView dispositionScroll, @NonNull TextView durationCaptionText,
      @NonNull MaterialCardView durationCard, @NonNull TextView durationValueText,
      @NonNull LinearLayout finalStatusContainer, @NonNull LinearLayout followupAlarmWarning,
      @NonNull ImageView followupAlarmWarningChevron, @NonNull TextView followupAlarmWarningText,
      @NonNull MaterialButton followupChangeButton, @NonNull TextView followupErrorText,
      @NonNull TextView followupLabel, @NonNull ChipGroup followupQuickPickGroup,
      @NonNull TextView followupReminderHint, @NonNull TextView followupRollText,
      @NonNull LinearLayout followupSection, @NonNull MaterialCardView followupValueCard,
      @NonNull TextView followupValueText, @NonNull TextView leadFinalStatusText,
      @NonNull TextView leadHeaderText, @NonNull TextView leadPhoneText,
      @NonNull MaterialButton moreButton, @NonNull TextView notAnsweredText,
      @NonNull MaterialCardView noteCard, @NonNull TextView noteComposedLabel,
      @NonNull TextView noteComposedText, @NonNull TextView noteHeading,
      @NonNull TextInputEditText notesInput, @NonNull TextInputLayout notesLayout,
      @NonNull MaterialCardView outcomeCard, @NonNull TextView outcomeHeading,
      @NonNull TextView practiceRibbon, @NonNull TextView queueBannerText,
      @NonNull ChipGroup reasonGroup, @NonNull TextView reasonLabel,
      @NonNull MaterialButton saveButton, @NonNull TextView saveHintText,
      @NonNull MaterialCardView sentimentCard, @NonNull ChipGroup sentimentGroup,
      @NonNull TextView sentimentHint, @NonNull TextView sentimentLabel,
      @NonNull TextView suggestionText, @NonNull ChipGroup templateGroup,
      @NonNull TextView templateLabel, @NonNull LinearLayout templateSkeleton,
      @NonNull LinearLayout typedFieldsContainer, @NonNull TextView typedFieldsLabel,
      @NonNull TextView voiceStatusText) {
    this.rootView = rootView;
    this.addNoteButton = addNoteButton;
    this.bottomBar = bottomBar;
    this.bottomBarContent = bottomBarContent;
    this.callSummaryText = callSummaryText;
    this.cancelButton = cancelButton;
    this.contactCard = contactCard;
    this.contactInput = contactInput;
    this.contactLayout = contactLayout;
    this.contactSwitch = contactSwitch;
    this.contentColumn = contentColumn;
    this.detailsSection = detailsSection;
    this.dispositionErrorText = dispositionErrorText;
    this.dispositionGroup = dispositionGroup;
    this.dispositionRoot = dispositionRoot;
    this.dispositionScroll = dispositionScroll;
    this.durationCaptionText = durationCaptionText;
    this.durationCard = durationCard;
    this.durationValueText = durationValueText;
    this.finalStatusContainer = finalStatusContainer;
    this.followupAlarmWarning = followupAlarmWarning;
    this.followupAlarmWarningChevron = followupAlarmWarningChevron;
    this.followupAlarmWarningText = followupAlarmWarningText;
    this.followupChangeButton = followupChangeButton;
    this.followupErrorText = followupErrorText;
    this.followupLabel = followupLabel;
    this.followupQuickPickGroup = followupQuickPickGroup;
    this.followupReminderHint = followupReminderHint;
    this.followupRollText = followupRollText;
    this.followupSection = followupSection;
    this.followupValueCard = followupValueCard;
    this.followupValueText = followupValueText;
    this.leadFinalStatusText = leadFinalStatusText;
    this.leadHeaderText = leadHeaderText;
    this.leadPhoneText = leadPhoneText;
    this.moreButton = moreButton;
    this.notAnsweredText = notAnsweredText;
    this.noteCard = noteCard;
    this.noteComposedLabel = noteComposedLabel;
    this.noteComposedText = noteComposedText;
    this.noteHeading = noteHeading;
    this.notesInput = notesInput;
    this.notesLayout = notesLayout;
    this.outcomeCard = outcomeCard;
    this.outcomeHeading = outcomeHeading;
    this.practiceRibbon = practiceRibbon;
    this.queueBannerText = queueBannerText;
    this.reasonGroup = reasonGroup;
    this.reasonLabel = reasonLabel;
    this.saveButton = saveButton;
    this.saveHintText = saveHintText;
    this.sentimentCard = sentimentCard;
    this.sentimentGroup = sentimentGroup;
    this.sentimentHint = sentimentHint;
    this.sentimentLabel = sentimentLabel;
    this.suggestionText = suggestionText;
    this.templateGroup = templateGroup;
    this.templateLabel = templateLabel;
    this.templateSkeleton = templateSkeleton;
    this.typedFieldsContainer = typedFieldsContainer;
    this.typedFieldsLabel = typedFieldsLabel;
    this.voiceStatusText = voiceStatusText;
  }

  /**
   * Overrides ViewBinding.getRoot with the narrower LinearLayout return type, so callers can use
   * LinearLayout methods on the result without a cast.
   */
  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  /**
   * Convenience form with no parent. Because LayoutInflater receives a null parent, the root's
   * layout_ attributes from the XML produce no LayoutParams. Those params must come from whatever
   * container the view is later added to.
   */
  @NonNull
  public static ActivityDispositionBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * When a parent is given, it is passed to the inflater so the root gets LayoutParams of the
   * right type for that parent. If attachToParent is true, parent must be non-null, since addView
   * is called on it directly and a null parent throws NullPointerException there.
   */
  @NonNull
  public static ActivityDispositionBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is always false here, even when attaching is requested. With true,
    // LayoutInflater would return the parent rather than the inflated root, and bind would then
    // search and cast the wrong view. Attaching is done by hand on the next lines instead.
    View root = inflater.inflate(R.layout.activity_disposition, parent, false);
    if (attachToParent) {
      // The root is added before bind runs. If bind then throws because a view is missing, the
      // root has already been added to the parent.
      parent.addView(root);
    }
    // Both inflate paths end here, so every instance, however it is obtained, has passed the same
    // checks.
    return bind(root);
  }

  /**
   * Works on any already-inflated tree. The root must be a LinearLayout, because it is cast at the
   * dispositionRoot step and again for the constructor. That first cast comes only after the first
   * thirteen lookups. So a root of another type that also lacks, say, addNoteButton fails with the
   * missing-view NullPointerException. A root of another type with all thirteen views present
   * fails with ClassCastException instead.
   */
  @NonNull
  public static ActivityDispositionBinding bind(@NonNull View rootView) {
    // Every view is required; the first one not found leaves the block with its ID in "id".
    int id;
    // The labeled block can end only through the return at its bottom or through a break. Reaching
    // the code after the block therefore means a lookup failed, and id still holds that lookup's
    // resource ID.
    missingId: {
      // id is set before each lookup rather than after it, so that when a lookup fails and breaks
      // out, id already names the view that was not found. Lookups run in alphabetical order of
      // field name. When several views are absent, only the first one in that order appears in the
      // error; for example, addNoteButton is reported if it is among them.
      id = R.id.addNoteButton;
      // findChildViewById is generic, and its result type is inferred from the variable. A view
      // that exists under this ID but is not a MaterialButton is not treated as missing. It fails
      // with ClassCastException at this assignment instead.
      MaterialButton addNoteButton = ViewBindings.findChildViewById(rootView, id);
      if (addNoteButton == null) {
        break missingId;
      }

      id = R.id.bottomBar;
      LinearLayout bottomBar = ViewBindings.findChildViewById(rootView, id);
      if (bottomBar == null) {
        break missingId;
      }

      id = R.id.bottomBarContent;
      LinearLayout bottomBarContent = ViewBindings.findChildViewById(rootView, id);
      if (bottomBarContent == null) {
        break missingId;
      }

      id = R.id.callSummaryText;
      TextView callSummaryText = ViewBindings.findChildViewById(rootView, id);
      if (callSummaryText == null) {
        break missingId;
      }

      id = R.id.cancelButton;
      MaterialButton cancelButton = ViewBindings.findChildViewById(rootView, id);
      if (cancelButton == null) {
        break missingId;
      }

      id = R.id.contactCard;
      MaterialCardView contactCard = ViewBindings.findChildViewById(rootView, id);
      if (contactCard == null) {
        break missingId;
      }

      id = R.id.contactInput;
      // Every lookup starts at the root and covers the whole subtree, so views nested inside cards
      // or sections are found the same way as direct children. No lookup depends on the result of
      // an earlier one.
      TextInputEditText contactInput = ViewBindings.findChildViewById(rootView, id);
      if (contactInput == null) {
        break missingId;
      }

      id = R.id.contactLayout;
      TextInputLayout contactLayout = ViewBindings.findChildViewById(rootView, id);
      if (contactLayout == null) {
        break missingId;
      }

      id = R.id.contactSwitch;
      MaterialSwitch contactSwitch = ViewBindings.findChildViewById(rootView, id);
      if (contactSwitch == null) {
        break missingId;
      }

      id = R.id.contentColumn;
      LinearLayout contentColumn = ViewBindings.findChildViewById(rootView, id);
      if (contentColumn == null) {
        break missingId;
      }

      id = R.id.detailsSection;
      LinearLayout detailsSection = ViewBindings.findChildViewById(rootView, id);
      if (detailsSection == null) {
        break missingId;
      }

      id = R.id.dispositionErrorText;
      TextView dispositionErrorText = ViewBindings.findChildViewById(rootView, id);
      if (dispositionErrorText == null) {
        break missingId;
      }

      id = R.id.dispositionGroup;
      ChipGroup dispositionGroup = ViewBindings.findChildViewById(rootView, id);
      if (dispositionGroup == null) {
        break missingId;
      }

      // This step has no lookup and no null check: the root is always non-null, so it is simply
      // cast to LinearLayout. id keeps its previous value, which does no harm because this step
      // cannot break out of the block.
      LinearLayout dispositionRoot = (LinearLayout) rootView;

      id = R.id.dispositionScroll;
      ScrollView dispositionScroll = ViewBindings.findChildViewById(rootView, id);
      if (dispositionScroll == null) {
        break missingId;
      }

      id = R.id.durationCaptionText;
      TextView durationCaptionText = ViewBindings.findChildViewById(rootView, id);
      if (durationCaptionText == null) {
        break missingId;
      }

      id = R.id.durationCard;
      MaterialCardView durationCard = ViewBindings.findChildViewById(rootView, id);
      if (durationCard == null) {
        break missingId;
      }

      id = R.id.durationValueText;
      TextView durationValueText = ViewBindings.findChildViewById(rootView, id);
      if (durationValueText == null) {
        break missingId;
      }

      id = R.id.finalStatusContainer;
      LinearLayout finalStatusContainer = ViewBindings.findChildViewById(rootView, id);
      if (finalStatusContainer == null) {
        break missingId;
      }

      id = R.id.followupAlarmWarning;
      LinearLayout followupAlarmWarning = ViewBindings.findChildViewById(rootView, id);
      if (followupAlarmWarning == null) {
        break missingId;
      }

      // This is the only lookup typed as ImageView. A view under this ID that is not an ImageView
      // or a subclass of it fails with ClassCastException rather than the missing-view error.
      id = R.id.followupAlarmWarningChevron;
      ImageView followupAlarmWarningChevron = ViewBindings.findChildViewById(rootView, id);
      if (followupAlarmWarningChevron == null) {
        break missingId;
      }

      id = R.id.followupAlarmWarningText;
      TextView followupAlarmWarningText = ViewBindings.findChildViewById(rootView, id);
      if (followupAlarmWarningText == null) {
        break missingId;
      }

      id = R.id.followupChangeButton;
      MaterialButton followupChangeButton = ViewBindings.findChildViewById(rootView, id);
      if (followupChangeButton == null) {
        break missingId;
      }

      id = R.id.followupErrorText;
      TextView followupErrorText = ViewBindings.findChildViewById(rootView, id);
      if (followupErrorText == null) {
        break missingId;
      }

      id = R.id.followupLabel;
      TextView followupLabel = ViewBindings.findChildViewById(rootView, id);
      if (followupLabel == null) {
        break missingId;
      }

      id = R.id.followupQuickPickGroup;
      ChipGroup followupQuickPickGroup = ViewBindings.findChildViewById(rootView, id);
      if (followupQuickPickGroup == null) {
        break missingId;
      }

      id = R.id.followupReminderHint;
      TextView followupReminderHint = ViewBindings.findChildViewById(rootView, id);
      if (followupReminderHint == null) {
        break missingId;
      }

      id = R.id.followupRollText;
      TextView followupRollText = ViewBindings.findChildViewById(rootView, id);
      if (followupRollText == null) {
        break missingId;
      }

      // If the layout contained this ID more than once, the lookup would return the first match
      // found while walking the root's children in order. The other copies would be unreachable
      // through this binding.
      id = R.id.followupSection;
      LinearLayout followupSection = ViewBindings.findChildViewById(rootView, id);
      if (followupSection == null) {
        break missingId;
      }

      id = R.id.followupValueCard;
      MaterialCardView followupValueCard = ViewBindings.findChildViewById(rootView, id);
      if (followupValueCard == null) {
        break missingId;
      }

      id = R.id.followupValueText;
      TextView followupValueText = ViewBindings.findChildViewById(rootView, id);
      if (followupValueText == null) {
        break missingId;
      }

      id = R.id.leadFinalStatusText;
      TextView leadFinalStatusText = ViewBindings.findChildViewById(rootView, id);
      if (leadFinalStatusText == null) {
        break missingId;
      }

      id = R.id.leadHeaderText;
      TextView leadHeaderText = ViewBindings.findChildViewById(rootView, id);
      if (leadHeaderText == null) {
        break missingId;
      }

      id = R.id.leadPhoneText;
      TextView leadPhoneText = ViewBindings.findChildViewById(rootView, id);
      if (leadPhoneText == null) {
        break missingId;
      }

      id = R.id.moreButton;
      MaterialButton moreButton = ViewBindings.findChildViewById(rootView, id);
      if (moreButton == null) {
        break missingId;
      }

      id = R.id.notAnsweredText;
      TextView notAnsweredText = ViewBindings.findChildViewById(rootView, id);
      if (notAnsweredText == null) {
        break missingId;
      }

      id = R.id.noteCard;
      MaterialCardView noteCard = ViewBindings.findChildViewById(rootView, id);
      if (noteCard == null) {
        break missingId;
      }

      id = R.id.noteComposedLabel;
      TextView noteComposedLabel = ViewBindings.findChildViewById(rootView, id);
      if (noteComposedLabel == null) {
        break missingId;
      }

      id = R.id.noteComposedText;
      TextView noteComposedText = ViewBindings.findChildViewById(rootView, id);
      if (noteComposedText == null) {
        break missingId;
      }

      id = R.id.noteHeading;
      TextView noteHeading = ViewBindings.findChildViewById(rootView, id);
      if (noteHeading == null) {
        break missingId;
      }

      id = R.id.notesInput;
      TextInputEditText notesInput = ViewBindings.findChildViewById(rootView, id);
      if (notesInput == null) {
        break missingId;
      }

      id = R.id.notesLayout;
      TextInputLayout notesLayout = ViewBindings.findChildViewById(rootView, id);
      if (notesLayout == null) {
        break missingId;
      }

      id = R.id.outcomeCard;
      MaterialCardView outcomeCard = ViewBindings.findChildViewById(rootView, id);
      if (outcomeCard == null) {
        break missingId;
      }

      id = R.id.outcomeHeading;
      TextView outcomeHeading = ViewBindings.findChildViewById(rootView, id);
      if (outcomeHeading == null) {
        break missingId;
      }

      id = R.id.practiceRibbon;
      TextView practiceRibbon = ViewBindings.findChildViewById(rootView, id);
      if (practiceRibbon == null) {
        break missingId;
      }

      id = R.id.queueBannerText;
      TextView queueBannerText = ViewBindings.findChildViewById(rootView, id);
      if (queueBannerText == null) {
        break missingId;
      }

      id = R.id.reasonGroup;
      ChipGroup reasonGroup = ViewBindings.findChildViewById(rootView, id);
      if (reasonGroup == null) {
        break missingId;
      }

      id = R.id.reasonLabel;
      TextView reasonLabel = ViewBindings.findChildViewById(rootView, id);
      if (reasonLabel == null) {
        break missingId;
      }

      id = R.id.saveButton;
      MaterialButton saveButton = ViewBindings.findChildViewById(rootView, id);
      if (saveButton == null) {
        break missingId;
      }

      id = R.id.saveHintText;
      TextView saveHintText = ViewBindings.findChildViewById(rootView, id);
      if (saveHintText == null) {
        break missingId;
      }

      id = R.id.sentimentCard;
      MaterialCardView sentimentCard = ViewBindings.findChildViewById(rootView, id);
      if (sentimentCard == null) {
        break missingId;
      }

      id = R.id.sentimentGroup;
      ChipGroup sentimentGroup = ViewBindings.findChildViewById(rootView, id);
      if (sentimentGroup == null) {
        break missingId;
      }

      id = R.id.sentimentHint;
      TextView sentimentHint = ViewBindings.findChildViewById(rootView, id);
      if (sentimentHint == null) {
        break missingId;
      }

      id = R.id.sentimentLabel;
      TextView sentimentLabel = ViewBindings.findChildViewById(rootView, id);
      if (sentimentLabel == null) {
        break missingId;
      }

      id = R.id.suggestionText;
      TextView suggestionText = ViewBindings.findChildViewById(rootView, id);
      if (suggestionText == null) {
        break missingId;
      }

      id = R.id.templateGroup;
      ChipGroup templateGroup = ViewBindings.findChildViewById(rootView, id);
      if (templateGroup == null) {
        break missingId;
      }

      id = R.id.templateLabel;
      TextView templateLabel = ViewBindings.findChildViewById(rootView, id);
      if (templateLabel == null) {
        break missingId;
      }

      id = R.id.templateSkeleton;
      LinearLayout templateSkeleton = ViewBindings.findChildViewById(rootView, id);
      if (templateSkeleton == null) {
        break missingId;
      }

      id = R.id.typedFieldsContainer;
      LinearLayout typedFieldsContainer = ViewBindings.findChildViewById(rootView, id);
      if (typedFieldsContainer == null) {
        break missingId;
      }

      id = R.id.typedFieldsLabel;
      TextView typedFieldsLabel = ViewBindings.findChildViewById(rootView, id);
      if (typedFieldsLabel == null) {
        break missingId;
      }

      // This is the last required view. Control reaches the constructor call only when this lookup
      // also succeeds, so an instance exists only when all sixty lookups returned non-null.
      id = R.id.voiceStatusText;
      TextView voiceStatusText = ViewBindings.findChildViewById(rootView, id);
      if (voiceStatusText == null) {
        break missingId;
      }

      // rootView is cast once more for the constructor's first argument. dispositionRoot already
      // holds the same object, so both fields end up identical. The argument list follows the
      // constructor's parameter order exactly.
      return new ActivityDispositionBinding((LinearLayout) rootView, addNoteButton, bottomBar,
          bottomBarContent, callSummaryText, cancelButton, contactCard, contactInput, contactLayout,
          contactSwitch, contentColumn, detailsSection, dispositionErrorText, dispositionGroup,
          dispositionRoot, dispositionScroll, durationCaptionText, durationCard, durationValueText,
          finalStatusContainer, followupAlarmWarning, followupAlarmWarningChevron,
          followupAlarmWarningText, followupChangeButton, followupErrorText, followupLabel,
          followupQuickPickGroup, followupReminderHint, followupRollText, followupSection,
          followupValueCard, followupValueText, leadFinalStatusText, leadHeaderText, leadPhoneText,
          moreButton, notAnsweredText, noteCard, noteComposedLabel, noteComposedText, noteHeading,
          notesInput, notesLayout, outcomeCard, outcomeHeading, practiceRibbon, queueBannerText,
          reasonGroup, reasonLabel, saveButton, saveHintText, sentimentCard, sentimentGroup,
          sentimentHint, sentimentLabel, suggestionText, templateGroup, templateLabel,
          templateSkeleton, typedFieldsContainer, typedFieldsLabel, voiceStatusText);
    }
    // Reached only through a break. getResourceName turns the numeric ID into its full name in
    // package:type/entry form, so the message identifies the view by its XML id rather than by a
    // bare number.
    String missingId = rootView.getResources().getResourceName(id);
    // A NullPointerException is thrown here instead of returning null, which keeps the @NonNull
    // contract of bind and of both inflate methods. A layout that lacks a required view therefore
    // fails at binding time rather than later, when one of the views is first used.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
