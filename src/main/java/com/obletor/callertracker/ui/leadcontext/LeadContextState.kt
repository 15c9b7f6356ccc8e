/*
 * Holds one immutable snapshot of what is known about a single lead id, with getters that derive
 * display values from it. The note getters each prefer the local lastNote and fall back to
 * serverLastNote separately for each field, so a note's text, disposition, time and author may
 * come from different sources. The empty factory builds the starting value before anything is
 * loaded.
 */
package com.obletor.callertracker.ui.leadcontext

import com.obletor.callertracker.data.local.AttemptHistoryEntity
import com.obletor.callertracker.data.local.CampaignEntity
import com.obletor.callertracker.data.local.FollowupEntity
import com.obletor.callertracker.data.local.LeadEntity
import com.obletor.callertracker.data.local.QueueEntryEntity
import com.obletor.callertracker.data.remote.LastNoteDto
import com.obletor.callertracker.util.TimeFmt

data class LeadContextState(
    val leadId: Long,
    val loaded: Boolean,
    val lead: LeadEntity?,
    val timeline: List<AttemptHistoryEntity>,
    val lastNote: AttemptHistoryEntity?,
    val serverLastNote: LastNoteDto?,
    val followup: FollowupEntity?,
    val queueEntry: QueueEntryEntity?,
    val campaign: CampaignEntity?,
    val bestTimeToReach: String?,
    val script: String?,
    val customFields: List<Pair<String, Any?>>,
    val attemptTotal: Int,
    val connectedTotal: Int,
    val lastAttemptAt: Long?,
    val lastConnectedAt: Long?,
    val verdict: Guardrails.Verdict,
    val now: Long
) {
    /**
     * A null lead or null phone gives an empty string, which makes hasPhone false.
     */
    val phone: String get() = lead?.phone?.trim().orEmpty()
    val hasPhone: Boolean get() = phone.isNotEmpty()
    /**
     * True only once loading has finished and no lead was found; the empty starting state has a
     * null lead but reads as not missing.
     */
    val leadMissing: Boolean get() = loaded && lead == null

    /** Resolved note text: prefer local history, fall back to server hint. */
    val noteText: String? get() =
        lastNote?.notes?.trim()?.takeIf { it.isNotEmpty() }
            ?: serverLastNote?.text?.trim()?.takeIf { it.isNotEmpty() }

    /**
     * A blank local disposition counts as absent, so the server one is used; unlike the text, the
     * value is not trimmed.
     */
    val noteDisposition: String? get() =
        lastNote?.disposition?.takeIf { it.isNotBlank() }
            ?: serverLastNote?.disposition?.takeIf { it.isNotBlank() }

    /**
     * Any local startedAt wins; otherwise the server's at string is parsed by TimeFmt, giving null
     * when there is no server note.
     */
    val noteAt: Long? get() = lastNote?.startedAt
        ?: TimeFmt.parseIso8601OrNull(serverLastNote?.at)

    /**
     * For example, a local note with a blank callerName yields the server's author name.
     */
    val noteAuthor: String? get() =
        lastNote?.callerName?.trim()?.takeIf { it.isNotEmpty() }
            ?: serverLastNote?.callerName?.trim()?.takeIf { it.isNotEmpty() }

    companion object {
        /**
         * The verdict starts as ALLOWED, and now is read from the clock at the moment this is
         * called.
         */
        fun empty(leadId: Long): LeadContextState = LeadContextState(
            leadId = leadId,
            loaded = false,
            lead = null,
            timeline = emptyList(),
            lastNote = null,
            serverLastNote = null,
            followup = null,
            queueEntry = null,
            campaign = null,
            bestTimeToReach = null,
            script = null,
            customFields = emptyList(),
            attemptTotal = 0,
            connectedTotal = 0,
            lastAttemptAt = null,
            lastConnectedAt = null,
            verdict = Guardrails.Verdict.ALLOWED,
            now = System.currentTimeMillis()
        )
    }
}
