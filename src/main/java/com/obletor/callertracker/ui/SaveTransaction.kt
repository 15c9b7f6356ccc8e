package com.obletor.callertracker.ui

import com.obletor.callertracker.data.local.FollowupEntity
import com.obletor.callertracker.data.local.PendingAttempt

// Runs inside the caller's transaction: the attempt is always written; the
// follow-up, final lead status and pending-call resolution only when present.
internal suspend fun saveTransaction(activity: DispositionActivity, attempt: PendingAttempt, followup: FollowupEntity?, finalStatusAnswer: String?, record: DispositionActivity.CallRecord) {
        activity.db.attemptDao().insert(attempt)
        // Upsert, so a follow-up with the same key is replaced rather than duplicated.
        if (followup != null) activity.db.followupDao().upsert(followup)
        // A null answer leaves the lead's status unchanged.
        if (finalStatusAnswer != null) activity.db.leadDao().setFinalStatus(record.leadId, finalStatusAnswer)
        // An id of zero or less means there is no pending call to resolve.
        if (record.pendingCallId > 0L) activity.db.pendingCallDao().markResolved(record.pendingCallId)
    }
