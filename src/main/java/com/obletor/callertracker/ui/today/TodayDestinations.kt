/*
 * Builds explicit intents for screens inside the app's own package by trying a list of candidate
 * activity class names in order. The first candidate that is declared and enabled is used, and
 * null is returned when none qualifies. The lead-context intent also carries the lead id.
 */
package com.obletor.callertracker.ui.today

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.util.Log

object TodayDestinations {

    private const val TAG = "TodayDestinations"

    const val EXTRA_LEAD_ID_SNAKE = "lead_id"
    const val EXTRA_LEAD_ID_CAMEL = "leadId"

    private val CALLING_MODE = listOf(
        "com.obletor.callertracker.ui.calling.CallingModeActivity",
        "com.obletor.callertracker.ui.calling.CallingActivity",
        "com.obletor.callertracker.ui.CallingModeActivity",
    )

    private val LEAD_CONTEXT = listOf(
        "com.obletor.callertracker.ui.leadcontext.LeadContextActivity",
        "com.obletor.callertracker.ui.context.LeadContextActivity",
        "com.obletor.callertracker.ui.LeadContextActivity",
    )

    /**
     * Returns null when no candidate is available, so callers must handle that case.
     */
    fun callingModeIntent(context: Context): Intent? = resolve(context, CALLING_MODE)

    fun leadContextIntent(context: Context, leadId: Long): Intent? =
        resolve(context, LEAD_CONTEXT)?.apply {
            // The id is stored under both key spellings, so a receiver reading either key finds
            // it.
            putExtra(EXTRA_LEAD_ID_SNAKE, leadId)
            putExtra(EXTRA_LEAD_ID_CAMEL, leadId)
        }

    private fun resolve(context: Context, candidates: List<String>): Intent? {
        val pkg = context.packageName
        for (cls in candidates) {
            val component = ComponentName(pkg, cls)
            // A class that is not declared makes getActivityInfo throw; that failure counts as not
            // enabled, and the next candidate is tried.
            val enabled = runCatching {
                context.packageManager.getActivityInfo(component, 0).isEnabled
            }.getOrDefault(false)
            if (enabled) return Intent().setComponent(component)
        }
        Log.i(TAG, "no destination available among $candidates")
        return null
    }
}
