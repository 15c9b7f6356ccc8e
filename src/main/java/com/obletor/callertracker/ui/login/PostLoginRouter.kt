package com.obletor.callertracker.ui.login

import android.content.Context
import android.content.Intent
import android.util.Log
import com.obletor.callertracker.ui.PermissionOnboardingActivity
import com.obletor.callertracker.ui.TodayActivity

/**
 * Decides where a successful login lands: [PermissionOnboardingActivity] when
 * setup is not complete ([PermissionOnboardingActivity.isSetupComplete] is
 * false), or [TodayActivity] once setup is complete.
 *
 * The incomplete→onboarding branch is guarded: if [PermissionOnboardingActivity]
 * is not launchable (missing or disabled), route to Today rather than strand the
 * user on a dead intent.
 */
object PostLoginRouter {
    private const val TAG = "PostLoginRouter"

    fun nextIntent(context: Context): Intent {
        if (!isSetupComplete(context)) {
            // Open the permission screen with the "onboarding" source.
            val onboarding = PermissionOnboardingActivity.intent(context, "onboarding")
            if (isLaunchable(context, onboarding)) return onboarding
            Log.w(TAG, "setup incomplete but the onboarding screen is not launchable; going to Today")
        }
        return Intent(context, TodayActivity::class.java)
    }

    /**
     * Delegates to [PermissionOnboardingActivity.isSetupComplete]; if that
     * check throws, setup is treated as complete.
     */
    private fun isSetupComplete(context: Context): Boolean =
        try {
            PermissionOnboardingActivity.isSetupComplete(context)
        } catch (error: Throwable) {
            Log.w(TAG, "setup check failed: ${error.javaClass.simpleName}: ${error.message}")
            // Treating a throwing check as complete sends the user to Today instead of letting the
            // exception escape nextIntent.
            true
        }

    private fun isLaunchable(context: Context, intent: Intent): Boolean {
        // Without an explicit component there is nothing to look up, so the intent counts as not
        // launchable.
        val component = intent.component ?: return false
        return try {
            // getActivityInfo throws when the component is not installed, which is caught below;
            // an installed but disabled activity gives isEnabled false. Either way the caller
            // falls back to Today.
            context.packageManager.getActivityInfo(component, 0).isEnabled
        } catch (_: Throwable) {
            false
        }
    }
}
