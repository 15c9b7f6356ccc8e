package com.obletor.callertracker.alarm

import com.obletor.callertracker.data.local.FollowupEntity

/**
 * When a follow-up is owed its due-time prompt: the "call now" card that
 * [FollowupAlarms.armDueNow] arms for the due time itself, after the reminder
 * has rung 15 minutes ahead. Kept as pure functions so the receiver and the
 * rebuild share one definition.
 */
object DueNowPolicy {

    /**
     * The follow-ups whose prompt a rebuild re-arms: those of [reminded] and
     * [unreminded] that [owesPrompt] at [now], each once.
     */
    fun toRearm(reminded: List<FollowupEntity>, unreminded: List<FollowupEntity>, now: Long): List<FollowupEntity> =
        (reminded + unreminded).distinctBy { it.id }.filter { owesPrompt(it, now) }

    /**
     * A prompt is owed by a pending follow-up whose reminder has rung and whose
     * due time is still ahead. An overdue one gets none: its reminder already
     * says it is overdue.
     */
    fun owesPrompt(followup: FollowupEntity, now: Long): Boolean =
        followup.status == "pending" && followup.remindedAt != null && followup.dueAt > now
}
