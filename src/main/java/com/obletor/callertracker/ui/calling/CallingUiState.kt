/*
 * Holds the calling screen's state as one immutable value: the current lead with its queue entry,
 * campaign, follow-up and attempt history, plus session counters and status flags, from which the
 * next call number and whether dialing is allowed are derived.
 */
package com.obletor.callertracker.ui.calling

import com.obletor.callertracker.data.local.AttemptHistoryEntity
import com.obletor.callertracker.data.local.CampaignEntity
import com.obletor.callertracker.data.local.FollowupEntity
import com.obletor.callertracker.data.local.LeadEntity
import com.obletor.callertracker.data.local.QueueEntryEntity

/** Immutable UI state for the calling screen. */
data class CallingUiState(
    val phase: CallingPhase = CallingPhase.LOADING,
    val paused: Boolean = false,
    val lead: LeadEntity? = null,
    val entry: QueueEntryEntity? = null,
    val campaign: CampaignEntity? = null,
    val followup: FollowupEntity? = null,
    val lastNote: AttemptHistoryEntity? = null,
    val timeline: List<AttemptHistoryEntity> = emptyList(),
    val leadAttempts: Int = 0,
    val leadConnected: Int = 0,
    val awaitingOutcome: Boolean = false,
    val lockPending: Boolean = false,
    val inQueue: Boolean = true,
    val queueTotal: Int = 0,
    val callsPlaced: Int = 0,
    val sessionConnected: Int = 0,
    val refreshing: Boolean = false,
    /** The last queue refresh found no connection. */
    val offline: Boolean = false,
) {
    /**
     * Numbered from one, so with three calls placed the next call is call 4.
     */
    val callNumber: Int get() = callsPlaced + 1
    /**
     * A null entry or lead makes its check false, so dialing stays off until both are loaded,
     * callable and the phone is not blank.
     */
    val dialEnabled: Boolean
        get() = phase == CallingPhase.LEAD && !paused && !awaitingOutcome && !lockPending &&
            inQueue && entry?.callable == true && lead?.phone?.isNotBlank() == true
}
