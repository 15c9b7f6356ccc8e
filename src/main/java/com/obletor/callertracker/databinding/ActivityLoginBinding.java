/*
 * Binds the activity_login layout to typed fields for the login screen's views. inflate parses the
 * layout and passes the root to bind, which resolves each required descendant by ID and either
 * builds the binding or throws NullPointerException naming the first missing ID. The root must be
 * a LinearLayout and fills both rootView and loginRoot, because the root carries the loginRoot ID
 * and the child lookup only searches beneath it.
 */
package com.obletor.callertracker.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.progressindicator.LinearProgressIndicator;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.obletor.callertracker.R;

public final class ActivityLoginBinding implements ViewBinding {
  /**
   * Same object as loginRoot; both come from one cast of the view handed to bind.
   */
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final LinearLayout errorCallout;

  @NonNull
  public final TextView errorText;

  @NonNull
  public final MaterialButton loginButton;

  @NonNull
  public final LinearProgressIndicator loginProgress;

  @NonNull
  public final LinearLayout loginRoot;

  @NonNull
  public final ScrollView loginScroll;

  @NonNull
  public final TextInputEditText passwordInput;

  @NonNull
  public final TextInputLayout passwordLayout;

  @NonNull
  public final TextView taglineText;

  @NonNull
  public final TextView titleText;

  @NonNull
  public final TextInputEditText usernameInput;

  @NonNull
  public final TextInputLayout usernameLayout;

  /**
   * Only bind calls this, and only once every lookup has returned non-null.
   */
  private ActivityLoginBinding(@NonNull LinearLayout rootView, @NonNull LinearLayout errorCallout,
      @NonNull TextView errorText, @NonNull MaterialButton loginButton,
      @NonNull LinearProgressIndicator loginProgress, @NonNull LinearLayout loginRoot,
      @NonNull ScrollView loginScroll, @NonNull TextInputEditText passwordInput,
      @NonNull TextInputLayout passwordLayout, @NonNull TextView taglineText,
      @NonNull TextView titleText, @NonNull TextInputEditText usernameInput,
      @NonNull TextInputLayout usernameLayout) {
    this.rootView = rootView;
    this.errorCallout = errorCallout;
    this.errorText = errorText;
    this.loginButton = loginButton;
    this.loginProgress = loginProgress;
    this.loginRoot = loginRoot;
    this.loginScroll = loginScroll;
    this.passwordInput = passwordInput;
    this.passwordLayout = passwordLayout;
    this.taglineText = taglineText;
    this.titleText = titleText;
    this.usernameInput = usernameInput;
    this.usernameLayout = usernameLayout;
  }

  /**
   * Returns the LinearLayout root rather than a plain View, so no cast is needed by callers.
   */
  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  /**
   * Inflates with no parent, so no container builds layout params for the root and its layout_
   * attributes go unused.
   */
  @NonNull
  public static ActivityLoginBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * A true attachToParent needs a non-null parent, since the root is added to it with addView.
   */
  @NonNull
  public static ActivityLoginBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passes false for attachment so that inflate returns the layout's own root; with true it
    // would return the parent, and bind would look for views in the wrong tree.
    View root = inflater.inflate(R.layout.activity_login, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityLoginBinding bind(@NonNull View rootView) {
    // Looks up each required view in turn; the first one missing breaks out to report its ID.
    int id;
    // Falling out of this labelled block is the only route to the throw below, and it happens with
    // id set to the ID whose lookup returned null.
    missingId: {
      id = R.id.errorCallout;
      LinearLayout errorCallout = ViewBindings.findChildViewById(rootView, id);
      if (errorCallout == null) {
        break missingId;
      }

      id = R.id.errorText;
      TextView errorText = ViewBindings.findChildViewById(rootView, id);
      if (errorText == null) {
        break missingId;
      }

      id = R.id.loginButton;
      MaterialButton loginButton = ViewBindings.findChildViewById(rootView, id);
      if (loginButton == null) {
        break missingId;
      }

      id = R.id.loginProgress;
      LinearProgressIndicator loginProgress = ViewBindings.findChildViewById(rootView, id);
      if (loginProgress == null) {
        break missingId;
      }

      // Cast rather than looked up, because the root itself holds this ID; if it is not a
      // LinearLayout this throws ClassCastException before the remaining lookups run.
      LinearLayout loginRoot = (LinearLayout) rootView;

      id = R.id.loginScroll;
      ScrollView loginScroll = ViewBindings.findChildViewById(rootView, id);
      if (loginScroll == null) {
        break missingId;
      }

      id = R.id.passwordInput;
      TextInputEditText passwordInput = ViewBindings.findChildViewById(rootView, id);
      if (passwordInput == null) {
        break missingId;
      }

      id = R.id.passwordLayout;
      TextInputLayout passwordLayout = ViewBindings.findChildViewById(rootView, id);
      if (passwordLayout == null) {
        break missingId;
      }

      id = R.id.taglineText;
      TextView taglineText = ViewBindings.findChildViewById(rootView, id);
      if (taglineText == null) {
        break missingId;
      }

      id = R.id.titleText;
      TextView titleText = ViewBindings.findChildViewById(rootView, id);
      if (titleText == null) {
        break missingId;
      }

      id = R.id.usernameInput;
      TextInputEditText usernameInput = ViewBindings.findChildViewById(rootView, id);
      if (usernameInput == null) {
        break missingId;
      }

      id = R.id.usernameLayout;
      TextInputLayout usernameLayout = ViewBindings.findChildViewById(rootView, id);
      if (usernameLayout == null) {
        break missingId;
      }

      // Argument order must match the constructor exactly; three TextViews, two TextInputEditTexts
      // and two TextInputLayouts are each interchangeable by type, so a swap would compile and
      // bind the wrong views.
      return new ActivityLoginBinding((LinearLayout) rootView, errorCallout, errorText, loginButton,
          loginProgress, loginRoot, loginScroll, passwordInput, passwordLayout, taglineText,
          titleText, usernameInput, usernameLayout);
    }
    // Converts the numeric ID to its package:id/name form for the message, such as one ending in
    // id/usernameInput.
    String missingId = rootView.getResources().getResourceName(id);
    // The result is never null: a caller either receives a binding with every field set or gets
    // this exception.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
