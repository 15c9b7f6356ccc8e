package com.obletor.callertracker.nav

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.util.Log
import com.obletor.callertracker.ui.LeadsActivity
import com.obletor.callertracker.ui.today.TodayDestinations

/**
 * Builds the intents that take the user from a per-lead notification (reminder alarm or
 * push) to the lead it is about.
 *
 * The intent for a lead carries:
 *  - [EXTRA_LEAD_ID] (and the same value under `leadId`) — `Long`, always present;
 *  - [EXTRA_FOLLOWUP_ID] — `String`, optional;
 *  - [EXTRA_INTENT_TO_CALL] — `true` when set;
 *  - [EXTRA_SOURCE] — which sender produced the intent, optional;
 *  - a `callertracker://lead/{id}` data URI, when a context card was resolved.
 */
object LeadRoutes {

    // ── The extras ──────────────────────────────────────────────────────────────────────────

    /** `Long` — the lead to open. Always present on anything this file builds. */
    const val EXTRA_LEAD_ID = "lead_id"

    /** `String` — OPTIONAL. */
    const val EXTRA_FOLLOWUP_ID = "followup_id"

    /** `Boolean` — only ever written as `true`. */
    const val EXTRA_INTENT_TO_CALL = "intent_to_call"

    /** Which sender produced this intent. */
    const val EXTRA_SOURCE = "source"

    /**
     * Values for EXTRA_SOURCE.
     */
    const val SOURCE_ALARM = "followup_alarm"
    const val SOURCE_PUSH = "push"

    /** Action a context-card activity may claim in the manifest. */
    const val ACTION_LEAD_CONTEXT = "com.obletor.callertracker.action.LEAD_CONTEXT"

    private const val TAG = "LeadRoutes"

    // ── The public routes ───────────────────────────────────────────────────────────────────

    /**
     * The destination for lead [leadId]: the lead context card if this build has one, and
     * the home screen otherwise — never a dead end.
     */
    fun contextCard(
        context: Context,
        leadId: Long,
        followupId: String? = null,
        intentToCall: Boolean = false,
        source: String? = null,
    ): Intent {
        val appContext = context.applicationContext
        val card = resolveContextCard(appContext, leadId)
        if (card == null) {
            // No context card: open the home screen, still carrying the lead id.
            return home(appContext).putExtra(EXTRA_LEAD_ID, leadId)
        }
        // Intent equality compares data but not extras. The per-lead URI keeps card intents for
        // different leads distinct.
        return card.apply {
            data = Uri.parse("callertracker://lead/$leadId")
            // Both spellings, so a reader looking for either one resolves.
            putExtra(EXTRA_LEAD_ID, leadId)
            putExtra("leadId", leadId)
            // A null or false value is left out rather than written, so readers must rely on their
            // defaults.
            if (followupId != null) putExtra(EXTRA_FOLLOWUP_ID, followupId)
            if (intentToCall) putExtra(EXTRA_INTENT_TO_CALL, true)
            if (source != null) putExtra(EXTRA_SOURCE, source)
        }
    }

    /**
     * The home screen, for when there is no lead to open but a tap must still land somewhere
     * alive. CLEAR_TOP so it does not stack a second copy over one already in the task.
     */
    fun home(context: Context): Intent {
        val appContext = context.applicationContext
        // Candidates are tried in order, and the first enabled one wins.
        for (name in HOME_CANDIDATES) {
            val component = ComponentName(appContext.packageName, name)
            // getActivityInfo throws when the class is not in the manifest. That is caught here
            // and counts as not resolvable.
            val resolvable = runCatching {
                // A manifest entry that exists but is `enabled="false"` is not a real screen.
                appContext.packageManager.getActivityInfo(component, 0).isEnabled
            }.getOrDefault(false)
            if (resolvable) {
                return Intent().setComponent(component)
                    .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
            }
        }
        // This last fallback is neither checked for existence nor checked for being enabled.
        return Intent(appContext, LeadsActivity::class.java)
            .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
    }

    // ── Candidate resolution ────────────────────────────────────────────────────────────────

    private val HOME_CANDIDATES = listOf(
        "com.obletor.callertracker.ui.TodayActivity",
    )

    /**
     * List order is priority order. An earlier enabled entry hides every later one.
     */
    private val CONTEXT_CARD_CANDIDATES = listOf(
        "com.obletor.callertracker.ui.leadcontext.LeadContextActivity",
        "com.obletor.callertracker.ui.context.LeadContextActivity",
        "com.obletor.callertracker.ui.lead.LeadContextActivity",
        "com.obletor.callertracker.ui.LeadContextActivity",
        "com.obletor.callertracker.ui.context.ContextCardActivity",
    )

    /**
     * First of (1) an activity claiming [ACTION_LEAD_CONTEXT], (2) a known class name,
     * (3) the intent [TodayDestinations] builds. `null` in a build that has none of the three,
     * so the caller MUST handle null.
     */
    private fun resolveContextCard(app: Context, leadId: Long): Intent? {
        // setPackage limits the match to this app's own activities.
        val fromAction = Intent(ACTION_LEAD_CONTEXT).setPackage(app.packageName)
        val claimer = runCatching {
            app.packageManager.resolveActivity(fromAction, 0)?.activityInfo?.name
        }.getOrNull()
        // The claimer is returned as an explicit component with no action set.
        if (claimer != null) return Intent().setComponent(ComponentName(app.packageName, claimer))

        for (name in CONTEXT_CARD_CANDIDATES) {
            val component = ComponentName(app.packageName, name)
            val resolvable = runCatching {
                app.packageManager.getActivityInfo(component, 0).isEnabled
            }.getOrDefault(false)
            if (resolvable) return Intent().setComponent(component)
        }

        // An exception from TodayDestinations is treated the same as no intent.
        val fromNav = runCatching { TodayDestinations.leadContextIntent(app, leadId) }.getOrNull()
        if (fromNav != null) return fromNav

        Log.i(TAG, "no context card in this build; reminders fall back to the home screen")
        return null
    }
}
