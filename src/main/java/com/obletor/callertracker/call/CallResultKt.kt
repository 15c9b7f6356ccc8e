@file:JvmName("CallResultKt")

package com.obletor.callertracker.call

import android.content.Context
import com.obletor.callertracker.R
import com.obletor.callertracker.ui.terminology.Words
import com.obletor.callertracker.util.Phone

/**
 * Turn a result into the one sentence the user sees.
 *
 * Deliberately exhaustive `when`: a new outcome must find a message here, or the build
 * says so.
 */
fun CallResult.userMessage(context: Context): String = when (this) {
    // Practice calls get their own message, never "Calling …".
    is CallResult.Placed ->
        if (practice) context.getString(R.string.practice_call_started, Phone.pretty(phone))
        else context.getString(R.string.status_calling, Phone.pretty(phone))
    is CallResult.PermissionRequired -> context.getString(R.string.error_call_permission_required)
    // Worded through the terminology engine for the "lead" term.
    is CallResult.InvalidNumber -> Words.phrase(
        context,
        R.string.error_invalid_phone,
        R.string.t_error_invalid_phone,
        "lead",
    )
    is CallResult.NoDialer -> context.getString(R.string.error_no_dialer)
    is CallResult.Failed -> context.getString(R.string.error_call_failed)
}
