/*
 * Wraps the view tree of the activity_oem_setup layout in typed, non-null references, so callers
 * can reach its widgets without repeated ID lookups. Either inflate overload builds the tree with
 * the given LayoutInflater and passes it to bind, and bind alone accepts a tree inflated
 * elsewhere. bind resolves 23 children by ID in a fixed order, reuses the root itself as oemRoot,
 * and hands all of them to the private constructor. An instance therefore exists only when every
 * view was found. If any ID is absent, bind throws instead of returning a partly filled object.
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
import com.google.android.material.card.MaterialCardView;
import com.google.android.material.checkbox.MaterialCheckBox;
import com.obletor.callertracker.R;

/**
 * Implementing ViewBinding lets generic code ask any binding for its root through getRoot. All
 * state is set once in the constructor and never reassigned.
 */
public final class ActivityOemSetupBinding implements ViewBinding {
    /**
     * Top of the inflated tree. bind casts the view it receives to LinearLayout, so a tree whose
     * top element is another type fails there with ClassCastException.
     */
    @NonNull
    private final LinearLayout rootView;
    /**
     * Each public field holds the view found under the root by the ID of the same name. They are
     * final and filled only through bind, which rejects nulls, so none is null on a built
     * instance.
     */
    @NonNull public final TextView autostartBody;
    @NonNull public final MaterialButton autostartButton;
    @NonNull public final MaterialCardView autostartCard;
    @NonNull public final MaterialCheckBox autostartConfirmCheck;
    @NonNull public final TextView autostartTitle;
    @NonNull public final MaterialButton batteryButton;
    @NonNull public final TextView batteryStatus;
    @NonNull public final ImageView batteryStatusIcon;
    @NonNull public final TextView deviceText;
    @NonNull public final MaterialButton doneButton;
    @NonNull public final TextView headerBody;
    @NonNull public final TextView headerTitle;
    @NonNull public final LinearLayout healthCallout;
    @NonNull public final TextView healthDetail;
    @NonNull public final ImageView healthIcon;
    @NonNull public final TextView healthStatus;
    @NonNull public final MaterialButton notificationButton;
    @NonNull public final TextView notificationStatus;
    @NonNull public final ImageView notificationStatusIcon;
    @NonNull public final LinearLayout oemActions;
    /**
     * Not a separate child: bind passes the root for this field as well, so it is the same object
     * as rootView.
     */
    @NonNull public final LinearLayout oemRoot;
    /**
     * Holds the scroll container, which bind finds by searching the root's children like the other
     * views; only oemRoot is taken from the root itself.
     */
    @NonNull public final ScrollView oemScroll;
    @NonNull public final TextView reopenHintText;
    @NonNull public final MaterialToolbar toolbar;

    /**
     * Private, so bind is the only caller, and it has already checked every argument for null.
     * Many neighbouring parameters share a type (TextView, MaterialButton, ImageView), so a
     * reordering here that is not matched in bind would still compile but would put views in the
     * wrong fields.
     */
    private ActivityOemSetupBinding(@NonNull LinearLayout rootView, @NonNull TextView autostartBody,
            @NonNull MaterialButton autostartButton, @NonNull MaterialCardView autostartCard,
            @NonNull MaterialCheckBox autostartConfirmCheck, @NonNull TextView autostartTitle,
            @NonNull MaterialButton batteryButton, @NonNull TextView batteryStatus,
            @NonNull ImageView batteryStatusIcon, @NonNull TextView deviceText,
            @NonNull MaterialButton doneButton, @NonNull TextView headerBody,
            @NonNull TextView headerTitle, @NonNull LinearLayout healthCallout,
            @NonNull TextView healthDetail, @NonNull ImageView healthIcon,
            @NonNull TextView healthStatus, @NonNull MaterialButton notificationButton,
            @NonNull TextView notificationStatus, @NonNull ImageView notificationStatusIcon,
            @NonNull LinearLayout oemActions, @NonNull LinearLayout oemRoot,
            @NonNull ScrollView oemScroll, @NonNull TextView reopenHintText,
            @NonNull MaterialToolbar toolbar) {
        this.rootView = rootView;
        this.autostartBody = autostartBody;
        this.autostartButton = autostartButton;
        this.autostartCard = autostartCard;
        this.autostartConfirmCheck = autostartConfirmCheck;
        this.autostartTitle = autostartTitle;
        this.batteryButton = batteryButton;
        this.batteryStatus = batteryStatus;
        this.batteryStatusIcon = batteryStatusIcon;
        this.deviceText = deviceText;
        this.doneButton = doneButton;
        this.headerBody = headerBody;
        this.headerTitle = headerTitle;
        this.healthCallout = healthCallout;
        this.healthDetail = healthDetail;
        this.healthIcon = healthIcon;
        this.healthStatus = healthStatus;
        this.notificationButton = notificationButton;
        this.notificationStatus = notificationStatus;
        this.notificationStatusIcon = notificationStatusIcon;
        this.oemActions = oemActions;
        this.oemRoot = oemRoot;
        this.oemScroll = oemScroll;
        this.reopenHintText = reopenHintText;
        this.toolbar = toolbar;
    }

    /**
     * Narrows the ViewBinding return type from View to LinearLayout and returns the same object as
     * oemRoot.
     */
    @Override
    @NonNull
    public LinearLayout getRoot() {
        return rootView;
    }

    /**
     * No parent is given, so the root's layout_* attributes produce no LayoutParams and the tree
     * is returned detached, for the caller to place.
     */
    @NonNull
    public static ActivityOemSetupBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    /**
     * parent may be null only when attachToParent is false. With true and a null parent, addView
     * throws NullPointerException after inflation has already run.
     */
    @NonNull
    public static ActivityOemSetupBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent,
            boolean attachToParent) {
        // Passing false keeps inflate returning the new root instead of parent, while a non-null
        // parent still supplies LayoutParams for it. Attaching is done by hand below.
        View root = inflater.inflate(R.layout.activity_oem_setup, parent, false);
        if (attachToParent) {
            // Attachment happens before bind, so when a view is missing the exception is thrown
            // after the tree has already been added to parent.
            parent.addView(root);
        }
        return bind(root);
    }

    /**
     * Works on a tree inflated elsewhere, provided its root is a LinearLayout and every required
     * ID appears among its descendants.
     */
    @NonNull
    public static ActivityOemSetupBinding bind(@NonNull View rootView) {
        // Each required child is looked up in turn; the first missing one breaks out
        // with its ID so the error can name it.
        int id;
        // The block can only end by a break or by the return at its bottom. Code after the block
        // therefore runs only when a lookup came back null, with id still holding that lookup's
        // ID.
        missingId: {
            // The order of these lookups decides which ID the error names. For example, if
            // autostartTitle and toolbar are both absent, autostartTitle is reached first and is
            // the one reported.
            id = R.id.autostartBody;
            // findChildViewById walks the root's direct children and calls findViewById on each,
            // so deeply nested views are found but the root's own ID never matches. If the view
            // found is a different widget type, the assignment fails with ClassCastException
            // rather than a null.
            TextView autostartBody = ViewBindings.findChildViewById(rootView, id);
            if (autostartBody == null) {
                break missingId;
            }

            id = R.id.autostartButton;
            MaterialButton autostartButton = ViewBindings.findChildViewById(rootView, id);
            if (autostartButton == null) {
                break missingId;
            }

            id = R.id.autostartCard;
            MaterialCardView autostartCard = ViewBindings.findChildViewById(rootView, id);
            if (autostartCard == null) {
                break missingId;
            }

            id = R.id.autostartConfirmCheck;
            MaterialCheckBox autostartConfirmCheck = ViewBindings.findChildViewById(rootView, id);
            if (autostartConfirmCheck == null) {
                break missingId;
            }

            id = R.id.autostartTitle;
            TextView autostartTitle = ViewBindings.findChildViewById(rootView, id);
            if (autostartTitle == null) {
                break missingId;
            }

            id = R.id.batteryButton;
            MaterialButton batteryButton = ViewBindings.findChildViewById(rootView, id);
            if (batteryButton == null) {
                break missingId;
            }

            id = R.id.batteryStatus;
            TextView batteryStatus = ViewBindings.findChildViewById(rootView, id);
            if (batteryStatus == null) {
                break missingId;
            }

            id = R.id.batteryStatusIcon;
            ImageView batteryStatusIcon = ViewBindings.findChildViewById(rootView, id);
            if (batteryStatusIcon == null) {
                break missingId;
            }

            id = R.id.deviceText;
            TextView deviceText = ViewBindings.findChildViewById(rootView, id);
            if (deviceText == null) {
                break missingId;
            }

            id = R.id.doneButton;
            MaterialButton doneButton = ViewBindings.findChildViewById(rootView, id);
            if (doneButton == null) {
                break missingId;
            }

            id = R.id.headerBody;
            TextView headerBody = ViewBindings.findChildViewById(rootView, id);
            if (headerBody == null) {
                break missingId;
            }

            id = R.id.headerTitle;
            TextView headerTitle = ViewBindings.findChildViewById(rootView, id);
            if (headerTitle == null) {
                break missingId;
            }

            id = R.id.healthCallout;
            LinearLayout healthCallout = ViewBindings.findChildViewById(rootView, id);
            if (healthCallout == null) {
                break missingId;
            }

            id = R.id.healthDetail;
            TextView healthDetail = ViewBindings.findChildViewById(rootView, id);
            if (healthDetail == null) {
                break missingId;
            }

            id = R.id.healthIcon;
            ImageView healthIcon = ViewBindings.findChildViewById(rootView, id);
            if (healthIcon == null) {
                break missingId;
            }

            id = R.id.healthStatus;
            TextView healthStatus = ViewBindings.findChildViewById(rootView, id);
            if (healthStatus == null) {
                break missingId;
            }

            id = R.id.notificationButton;
            MaterialButton notificationButton = ViewBindings.findChildViewById(rootView, id);
            if (notificationButton == null) {
                break missingId;
            }

            id = R.id.notificationStatus;
            TextView notificationStatus = ViewBindings.findChildViewById(rootView, id);
            if (notificationStatus == null) {
                break missingId;
            }

            id = R.id.notificationStatusIcon;
            ImageView notificationStatusIcon = ViewBindings.findChildViewById(rootView, id);
            if (notificationStatusIcon == null) {
                break missingId;
            }

            id = R.id.oemActions;
            LinearLayout oemActions = ViewBindings.findChildViewById(rootView, id);
            if (oemActions == null) {
                break missingId;
            }

            // The root is not one of its own children, so it is taken by cast rather than searched
            // for. This step has no null check and cannot break out of the block.
            LinearLayout oemRoot = (LinearLayout) rootView;

            id = R.id.oemScroll;
            ScrollView oemScroll = ViewBindings.findChildViewById(rootView, id);
            if (oemScroll == null) {
                break missingId;
            }

            id = R.id.reopenHintText;
            TextView reopenHintText = ViewBindings.findChildViewById(rootView, id);
            if (reopenHintText == null) {
                break missingId;
            }

            id = R.id.toolbar;
            MaterialToolbar toolbar = ViewBindings.findChildViewById(rootView, id);
            if (toolbar == null) {
                break missingId;
            }

            // Reached only when all 23 lookups succeeded. rootView is cast a second time for the
            // root field, so rootView and oemRoot end up as the same object.
            return new ActivityOemSetupBinding((LinearLayout) rootView, autostartBody,
                    autostartButton, autostartCard, autostartConfirmCheck, autostartTitle,
                    batteryButton, batteryStatus, batteryStatusIcon, deviceText, doneButton,
                    headerBody, headerTitle, healthCallout, healthDetail, healthIcon, healthStatus,
                    notificationButton, notificationStatus, notificationStatusIcon, oemActions,
                    oemRoot, oemScroll, reopenHintText, toolbar);
        }
        // Turns the numeric ID back into its full resource name, such as
        // com.obletor.callertracker:id/toolbar, so the message shows which view was missing.
        String missingId = rootView.getResources().getResourceName(id);
        // Throwing here, instead of returning, keeps a binding with an absent view from ever
        // reaching a caller.
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
