package com.obletor.callertracker.call

import android.Manifest
import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.util.Log
import com.obletor.callertracker.onboarding.Perms
import com.obletor.callertracker.ui.PermissionOnboardingActivity

/**
 * Permission helpers for the call pipeline.
 *
 * When a permission is missing, the user is sent to this app's own permission screen
 * ([PermissionOnboardingActivity]) rather than a system prompt from this code path.
 */
object CallPermissions {

    private const val TAG = "CallPermissions"

    /** Required to place calls at all. */
    const val CALL_PHONE: String = Manifest.permission.CALL_PHONE

    /**
     * Supporting only: canPlaceCalls does not check it, and missing lists it after the required
     * ones.
     */
    const val READ_CALL_LOG: String = Manifest.permission.READ_CALL_LOG

    const val READ_PHONE_STATE: String = Manifest.permission.READ_PHONE_STATE

    /** Permissions needed to place a call. */
    val REQUIRED: List<String> = listOf(CALL_PHONE)

    /** Supporting permissions: reported by [missing], but not needed to place a call. */
    val SUPPORTING: List<String> = listOf(READ_CALL_LOG, READ_PHONE_STATE)

    /** Is `CALL_PHONE` granted, right now? Asked live, never cached. */
    @JvmStatic
    fun canPlaceCalls(context: Context): Boolean = isGranted(context, CALL_PHONE)

    /** Live answer to "is `permission` granted". */
    @JvmStatic
    fun isGranted(context: Context, permission: String): Boolean =
        Perms.isGranted(context, permission)

    /** Missing required permissions first, then the supporting ones. Empty means all granted. */
    @JvmStatic
    fun missing(context: Context): List<String> =
        (REQUIRED + SUPPORTING).filterNot { isGranted(context, it) }

    /**
     * Send the user to this app's own permission screen ([PermissionOnboardingActivity]),
     * opened at its review step.
     *
     * Returns `false` only when neither that screen nor the system app-details page could open.
     */
    @JvmStatic
    fun routeToOnboarding(context: Context): Boolean {
        val onboarding = PermissionOnboardingActivity.intent(
            context,
            "review",
        )
        // A successful start returns at once. The fallback runs only after one of the caught
        // failures.
        if (start(context, onboarding)) return true

        // If the onboarding screen cannot open, falling back to the system app-details page
        // at least lets the user act.
        Log.w(TAG, "onboarding screen would not start; falling back to app details")
        // The fallback's result becomes this method's result, so false here means neither screen
        // opened.
        return start(context, Perms.appDetailsIntent(context))
    }

    /**
     * Start [intent] whether or not [context] is an Activity context; outside an Activity a
     * new task is required.
     */
    private fun start(context: Context, intent: Intent): Boolean {
        try {
            // Outside an Activity, such as an application or service context, startActivity needs
            // a new task or it throws. The flag is added to the caller's own intent.
            if (context !is Activity) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            context.startActivity(intent)
            return true
        } catch (e: ActivityNotFoundException) {
            Log.w(TAG, "no activity for $intent", e)
        } catch (e: SecurityException) {
            Log.w(TAG, "not allowed to start $intent", e)
        } catch (e: Exception) {
            // Any other failure also returns false instead of propagating, so routeToOnboarding
            // can still try its fallback.
            Log.w(TAG, "could not start $intent", e)
        }
        return false
    }
}
