/*
 * Holds typed, non-null references into the activity_permission_onboarding layout, so code can
 * update its widgets without repeated ID lookups. The one-argument inflate delegates to the
 * three-argument one with no parent; that overload inflates the layout and then calls bind, and
 * bind can also be given a tree inflated elsewhere. bind looks up 33 child views by ID in a fixed
 * order, takes the root itself as onboardingRoot, and passes all 34 views to the private
 * constructor. If any ID is absent, the first one missing in that order is named in a
 * NullPointerException and no binding is returned.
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

import com.google.android.material.appbar.MaterialToolbar;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.progressindicator.LinearProgressIndicator;
import com.obletor.callertracker.R;

/**
 * Implementing ViewBinding lets generic code reach the root through getRoot. All fields are final
 * and set only by the constructor, so a binding's views never change after bind returns.
 */
public final class ActivityPermissionOnboardingBinding implements ViewBinding {
    /**
     * Top of the tree. bind casts the view it is given to LinearLayout, so a root of any other
     * type fails with ClassCastException before any binding exists.
     */
    @NonNull
    private final LinearLayout rootView;
    /**
     * The checklist views come in sets of three: a label, an icon and a containing row, for six
     * items (autostart, battery, call phone, post notifications, read call log and read phone
     * state). Each set is looked up separately, so the label and icon fields are filled even
     * though they sit inside their row.
     */
    @NonNull public final TextView checkAutostart;
    @NonNull public final ImageView checkAutostartIcon;
    @NonNull public final LinearLayout checkAutostartRow;
    @NonNull public final TextView checkBattery;
    @NonNull public final ImageView checkBatteryIcon;
    @NonNull public final LinearLayout checkBatteryRow;
    @NonNull public final TextView checkCallPhone;
    @NonNull public final ImageView checkCallPhoneIcon;
    @NonNull public final LinearLayout checkCallPhoneRow;
    @NonNull public final TextView checkPostNotifications;
    @NonNull public final ImageView checkPostNotificationsIcon;
    @NonNull public final LinearLayout checkPostNotificationsRow;
    @NonNull public final TextView checkReadCallLog;
    @NonNull public final ImageView checkReadCallLogIcon;
    @NonNull public final LinearLayout checkReadCallLogRow;
    @NonNull public final TextView checkReadPhoneState;
    @NonNull public final ImageView checkReadPhoneStateIcon;
    @NonNull public final LinearLayout checkReadPhoneStateRow;
    /**
     * Every public field is looked up under the root by the ID of the same name. None is null on a
     * built instance, because bind breaks out before the constructor whenever a lookup returns
     * null.
     */
    @NonNull public final TextView checklistFootnoteText;
    @NonNull public final TextView checklistTitleText;
    @NonNull public final TextView numberPolicyNoteText;
    @NonNull public final LinearLayout onboardingActions;
    /**
     * Same object as rootView: bind passes the root for this field instead of searching for it.
     */
    @NonNull public final LinearLayout onboardingRoot;
    /**
     * Holds the scroll container, which is found among the root's children like the other views;
     * only onboardingRoot is taken from the root itself.
     */
    @NonNull public final ScrollView onboardingScroll;
    @NonNull public final MaterialButton primaryButton;
    @NonNull public final MaterialButton secondaryButton;
    @NonNull public final TextView stepBodyText;
    @NonNull public final TextView stepCounterText;
    /**
     * Typed as the Material LinearProgressIndicator, so code can use that class's progress API
     * directly. If the view with this ID is some other widget, bind fails with ClassCastException.
     */
    @NonNull public final LinearProgressIndicator stepProgress;
    @NonNull public final LinearLayout stepStatusCallout;
    @NonNull public final ImageView stepStatusIcon;
    @NonNull public final TextView stepStatusText;
    @NonNull public final TextView stepTitleText;
    /**
     * This layout uses the same toolbar ID name as the OEM setup layout. Each binding searches
     * only its own root, so neither picks up the other's view.
     */
    @NonNull public final MaterialToolbar toolbar;

    /**
     * Only bind calls this constructor, after every view has passed its null check. Runs of
     * parameters share a type (TextView, ImageView, LinearLayout), so changing their order without
     * changing bind's call still compiles but puts views in the wrong fields, for example a check
     * icon where a status icon belongs.
     */
    private ActivityPermissionOnboardingBinding(@NonNull LinearLayout rootView,
            @NonNull TextView checkAutostart, @NonNull ImageView checkAutostartIcon,
            @NonNull LinearLayout checkAutostartRow, @NonNull TextView checkBattery,
            @NonNull ImageView checkBatteryIcon, @NonNull LinearLayout checkBatteryRow,
            @NonNull TextView checkCallPhone, @NonNull ImageView checkCallPhoneIcon,
            @NonNull LinearLayout checkCallPhoneRow, @NonNull TextView checkPostNotifications,
            @NonNull ImageView checkPostNotificationsIcon,
            @NonNull LinearLayout checkPostNotificationsRow,
            @NonNull TextView checkReadCallLog, @NonNull ImageView checkReadCallLogIcon,
            @NonNull LinearLayout checkReadCallLogRow, @NonNull TextView checkReadPhoneState,
            @NonNull ImageView checkReadPhoneStateIcon,
            @NonNull LinearLayout checkReadPhoneStateRow,
            @NonNull TextView checklistFootnoteText, @NonNull TextView checklistTitleText,
            @NonNull TextView numberPolicyNoteText, @NonNull LinearLayout onboardingActions,
            @NonNull LinearLayout onboardingRoot, @NonNull ScrollView onboardingScroll,
            @NonNull MaterialButton primaryButton, @NonNull MaterialButton secondaryButton,
            @NonNull TextView stepBodyText, @NonNull TextView stepCounterText,
            @NonNull LinearProgressIndicator stepProgress,
            @NonNull LinearLayout stepStatusCallout, @NonNull ImageView stepStatusIcon,
            @NonNull TextView stepStatusText, @NonNull TextView stepTitleText,
            @NonNull MaterialToolbar toolbar) {
        this.rootView = rootView;
        this.checkAutostart = checkAutostart;
        this.checkAutostartIcon = checkAutostartIcon;
        this.checkAutostartRow = checkAutostartRow;
        this.checkBattery = checkBattery;
        this.checkBatteryIcon = checkBatteryIcon;
        this.checkBatteryRow = checkBatteryRow;
        this.checkCallPhone = checkCallPhone;
        this.checkCallPhoneIcon = checkCallPhoneIcon;
        this.checkCallPhoneRow = checkCallPhoneRow;
        this.checkPostNotifications = checkPostNotifications;
        this.checkPostNotificationsIcon = checkPostNotificationsIcon;
        this.checkPostNotificationsRow = checkPostNotificationsRow;
        this.checkReadCallLog = checkReadCallLog;
        this.checkReadCallLogIcon = checkReadCallLogIcon;
        this.checkReadCallLogRow = checkReadCallLogRow;
        this.checkReadPhoneState = checkReadPhoneState;
        this.checkReadPhoneStateIcon = checkReadPhoneStateIcon;
        this.checkReadPhoneStateRow = checkReadPhoneStateRow;
        this.checklistFootnoteText = checklistFootnoteText;
        this.checklistTitleText = checklistTitleText;
        this.numberPolicyNoteText = numberPolicyNoteText;
        this.onboardingActions = onboardingActions;
        this.onboardingRoot = onboardingRoot;
        this.onboardingScroll = onboardingScroll;
        this.primaryButton = primaryButton;
        this.secondaryButton = secondaryButton;
        this.stepBodyText = stepBodyText;
        this.stepCounterText = stepCounterText;
        this.stepProgress = stepProgress;
        this.stepStatusCallout = stepStatusCallout;
        this.stepStatusIcon = stepStatusIcon;
        this.stepStatusText = stepStatusText;
        this.stepTitleText = stepTitleText;
        this.toolbar = toolbar;
    }

    /**
     * Narrows the ViewBinding return type from View to LinearLayout. The object returned is the
     * same as onboardingRoot.
     */
    @Override
    @NonNull
    public LinearLayout getRoot() {
        return rootView;
    }

    /**
     * Delegates with a null parent and no attaching. The root's layout_* attributes then yield no
     * LayoutParams, and the returned tree stays detached until the caller places it.
     */
    @NonNull
    public static ActivityPermissionOnboardingBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    /**
     * A null parent is allowed only with attachToParent false. Passing true with null inflates the
     * tree and then throws NullPointerException from addView.
     */
    @NonNull
    public static ActivityPermissionOnboardingBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent, boolean attachToParent) {
        // inflate is always told not to attach, so it returns the new root rather than parent; the
        // ViewGroup still serves to build the root's LayoutParams when one is given.
        View root = inflater.inflate(R.layout.activity_permission_onboarding, parent, false);
        if (attachToParent) {
            // The tree joins parent before bind checks it, so a missing view is reported only
            // after the tree has been added.
            parent.addView(root);
        }
        // bind is the single path to a binding, so every instance has passed all of bind's checks,
        // whichever entry point the caller used.
        return bind(root);
    }

    /**
     * Accepts any tree whose root is a LinearLayout and whose descendants carry every required ID;
     * it does not need to have come from this class's inflate.
     */
    @NonNull
    public static ActivityPermissionOnboardingBinding bind(@NonNull View rootView) {
        // Each required child is looked up in turn; the first missing one breaks out
        // with its ID so the error can name it.
        int id;
        // Leaving this block without reaching its return means a lookup failed. At that point id
        // holds the ID of the first view found missing, which the code after the block reports.
        missingId: {
            // The lookups run in field order. If checkBattery and stepTitleText are both absent,
            // checkBattery comes first, so the error names checkBattery and stepTitleText is never
            // looked for.
            id = R.id.checkAutostart;
            // findChildViewById calls findViewById on each direct child of the root in turn, so
            // views nested inside rows are reached but the root's own ID is not. When two views
            // share an ID, the first match in child order is returned.
            TextView checkAutostart = ViewBindings.findChildViewById(rootView, id);
            if (checkAutostart == null) {
                break missingId;
            }

            id = R.id.checkAutostartIcon;
            ImageView checkAutostartIcon = ViewBindings.findChildViewById(rootView, id);
            if (checkAutostartIcon == null) {
                break missingId;
            }

            id = R.id.checkAutostartRow;
            // Each row is looked up apart from the label and icon it contains, so a row missing
            // from the layout is reported by its own ID even when its label and icon were already
            // found.
            LinearLayout checkAutostartRow = ViewBindings.findChildViewById(rootView, id);
            if (checkAutostartRow == null) {
                break missingId;
            }

            id = R.id.checkBattery;
            TextView checkBattery = ViewBindings.findChildViewById(rootView, id);
            if (checkBattery == null) {
                break missingId;
            }

            id = R.id.checkBatteryIcon;
            ImageView checkBatteryIcon = ViewBindings.findChildViewById(rootView, id);
            if (checkBatteryIcon == null) {
                break missingId;
            }

            id = R.id.checkBatteryRow;
            LinearLayout checkBatteryRow = ViewBindings.findChildViewById(rootView, id);
            if (checkBatteryRow == null) {
                break missingId;
            }

            id = R.id.checkCallPhone;
            TextView checkCallPhone = ViewBindings.findChildViewById(rootView, id);
            if (checkCallPhone == null) {
                break missingId;
            }

            id = R.id.checkCallPhoneIcon;
            ImageView checkCallPhoneIcon = ViewBindings.findChildViewById(rootView, id);
            if (checkCallPhoneIcon == null) {
                break missingId;
            }

            id = R.id.checkCallPhoneRow;
            LinearLayout checkCallPhoneRow = ViewBindings.findChildViewById(rootView, id);
            if (checkCallPhoneRow == null) {
                break missingId;
            }

            id = R.id.checkPostNotifications;
            TextView checkPostNotifications = ViewBindings.findChildViewById(rootView, id);
            if (checkPostNotifications == null) {
                break missingId;
            }

            id = R.id.checkPostNotificationsIcon;
            ImageView checkPostNotificationsIcon = ViewBindings.findChildViewById(rootView, id);
            if (checkPostNotificationsIcon == null) {
                break missingId;
            }

            id = R.id.checkPostNotificationsRow;
            LinearLayout checkPostNotificationsRow = ViewBindings.findChildViewById(rootView, id);
            if (checkPostNotificationsRow == null) {
                break missingId;
            }

            id = R.id.checkReadCallLog;
            TextView checkReadCallLog = ViewBindings.findChildViewById(rootView, id);
            if (checkReadCallLog == null) {
                break missingId;
            }

            id = R.id.checkReadCallLogIcon;
            ImageView checkReadCallLogIcon = ViewBindings.findChildViewById(rootView, id);
            if (checkReadCallLogIcon == null) {
                break missingId;
            }

            id = R.id.checkReadCallLogRow;
            LinearLayout checkReadCallLogRow = ViewBindings.findChildViewById(rootView, id);
            if (checkReadCallLogRow == null) {
                break missingId;
            }

            id = R.id.checkReadPhoneState;
            TextView checkReadPhoneState = ViewBindings.findChildViewById(rootView, id);
            if (checkReadPhoneState == null) {
                break missingId;
            }

            id = R.id.checkReadPhoneStateIcon;
            ImageView checkReadPhoneStateIcon = ViewBindings.findChildViewById(rootView, id);
            if (checkReadPhoneStateIcon == null) {
                break missingId;
            }

            id = R.id.checkReadPhoneStateRow;
            LinearLayout checkReadPhoneStateRow = ViewBindings.findChildViewById(rootView, id);
            if (checkReadPhoneStateRow == null) {
                break missingId;
            }

            id = R.id.checklistFootnoteText;
            TextView checklistFootnoteText = ViewBindings.findChildViewById(rootView, id);
            if (checklistFootnoteText == null) {
                break missingId;
            }

            id = R.id.checklistTitleText;
            TextView checklistTitleText = ViewBindings.findChildViewById(rootView, id);
            if (checklistTitleText == null) {
                break missingId;
            }

            id = R.id.numberPolicyNoteText;
            TextView numberPolicyNoteText = ViewBindings.findChildViewById(rootView, id);
            if (numberPolicyNoteText == null) {
                break missingId;
            }

            id = R.id.onboardingActions;
            LinearLayout onboardingActions = ViewBindings.findChildViewById(rootView, id);
            if (onboardingActions == null) {
                break missingId;
            }

            // Taken by cast from the root because the child search never inspects the root itself.
            // This line has no null check and cannot trigger the break.
            LinearLayout onboardingRoot = (LinearLayout) rootView;

            id = R.id.onboardingScroll;
            ScrollView onboardingScroll = ViewBindings.findChildViewById(rootView, id);
            if (onboardingScroll == null) {
                break missingId;
            }

            id = R.id.primaryButton;
            MaterialButton primaryButton = ViewBindings.findChildViewById(rootView, id);
            if (primaryButton == null) {
                break missingId;
            }

            id = R.id.secondaryButton;
            MaterialButton secondaryButton = ViewBindings.findChildViewById(rootView, id);
            if (secondaryButton == null) {
                break missingId;
            }

            id = R.id.stepBodyText;
            TextView stepBodyText = ViewBindings.findChildViewById(rootView, id);
            if (stepBodyText == null) {
                break missingId;
            }

            id = R.id.stepCounterText;
            TextView stepCounterText = ViewBindings.findChildViewById(rootView, id);
            if (stepCounterText == null) {
                break missingId;
            }

            id = R.id.stepProgress;
            // The found view is assigned to a LinearProgressIndicator variable, so a plain View or
            // other widget under this ID throws ClassCastException here instead of producing a
            // null.
            LinearProgressIndicator stepProgress = ViewBindings.findChildViewById(rootView, id);
            if (stepProgress == null) {
                break missingId;
            }

            id = R.id.stepStatusCallout;
            LinearLayout stepStatusCallout = ViewBindings.findChildViewById(rootView, id);
            if (stepStatusCallout == null) {
                break missingId;
            }

            id = R.id.stepStatusIcon;
            ImageView stepStatusIcon = ViewBindings.findChildViewById(rootView, id);
            if (stepStatusIcon == null) {
                break missingId;
            }

            id = R.id.stepStatusText;
            TextView stepStatusText = ViewBindings.findChildViewById(rootView, id);
            if (stepStatusText == null) {
                break missingId;
            }

            id = R.id.stepTitleText;
            TextView stepTitleText = ViewBindings.findChildViewById(rootView, id);
            if (stepTitleText == null) {
                break missingId;
            }

            id = R.id.toolbar;
            MaterialToolbar toolbar = ViewBindings.findChildViewById(rootView, id);
            if (toolbar == null) {
                break missingId;
            }

            // Reached only after all 33 lookups returned non-null. The root is cast again for the
            // rootView argument and also passed as onboardingRoot, so both fields refer to one
            // object.
            return new ActivityPermissionOnboardingBinding((LinearLayout) rootView,
                    checkAutostart, checkAutostartIcon, checkAutostartRow, checkBattery,
                    checkBatteryIcon, checkBatteryRow, checkCallPhone, checkCallPhoneIcon,
                    checkCallPhoneRow, checkPostNotifications, checkPostNotificationsIcon,
                    checkPostNotificationsRow, checkReadCallLog, checkReadCallLogIcon,
                    checkReadCallLogRow, checkReadPhoneState, checkReadPhoneStateIcon,
                    checkReadPhoneStateRow, checklistFootnoteText, checklistTitleText,
                    numberPolicyNoteText, onboardingActions, onboardingRoot, onboardingScroll,
                    primaryButton, secondaryButton, stepBodyText, stepCounterText, stepProgress,
                    stepStatusCallout, stepStatusIcon, stepStatusText, stepTitleText, toolbar);
        }
        // Converts the numeric ID back into its full resource name, such as
        // com.obletor.callertracker:id/primaryButton, so the message says which view was missing.
        String missingId = rootView.getResources().getResourceName(id);
        // The binding is never returned when a view is absent, so code holding an instance can use
        // every field without null checks.
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
