/*
 * Passes the activity and the state's lead id to LeadLock.acquire and returns its LockOutcome
 * unchanged.
 */
package com.obletor.callertracker.ui.leadcontext

import com.obletor.callertracker.data.remote.LockOutcome
import com.obletor.callertracker.ui.calling.LeadLock

internal suspend fun acquireLeadLockOutcome(
    activity: LeadContextActivity,
    state: LeadContextState
): LockOutcome =
    LeadLock.acquire(activity, state.leadId)
