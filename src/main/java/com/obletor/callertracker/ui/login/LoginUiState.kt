package com.obletor.callertracker.ui.login

import androidx.annotation.StringRes

/**
 * State for the Login screen, including the invite/sign-up modes.
 *
 * [usernameError] / [passwordError] are per-field error string ids.
 * [message] is a user-visible message for the panel.
 *
 * [inviteInProgress] is the in-flight flag for the invite submit, kept
 * separate from [submitting]. [viaInvite] marks that the screen was reached
 * through an invite.
 *
 * Pure data; the screen observes these off [LoginViewModel.state].
 */
data class LoginUiState(
    val submitting: Boolean = false,
    @StringRes val usernameError: Int? = null,
    @StringRes val passwordError: Int? = null,
    val message: LoginMessage? = null,
    val signedIn: Boolean = false,
    val inviteInProgress: Boolean = false,
    val viaInvite: Boolean = false,
)
