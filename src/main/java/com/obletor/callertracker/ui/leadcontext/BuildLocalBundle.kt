/*
 * Wraps a lead, its attempt history, follow-up and queue entry into one LocalBundle, passing each
 * value through unchanged, nulls included.
 */
package com.obletor.callertracker.ui.leadcontext

import com.obletor.callertracker.data.local.AttemptHistoryEntity
import com.obletor.callertracker.data.local.FollowupEntity
import com.obletor.callertracker.data.local.LeadEntity
import com.obletor.callertracker.data.local.QueueEntryEntity

private fun buildLocalBundle(
    lead: LeadEntity?,
    history: List<AttemptHistoryEntity>,
    followup: FollowupEntity?,
    queueEntry: QueueEntryEntity?,
): LeadContextViewModel.LocalBundle =
    LeadContextViewModel.LocalBundle(lead, history, followup, queueEntry)
