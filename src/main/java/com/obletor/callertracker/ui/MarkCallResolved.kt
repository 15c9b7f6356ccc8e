/*
 * Marks a pending call resolved; runCatching swallows any failure from the DAO.
 */
package com.obletor.callertracker.ui

internal suspend fun markCallResolved(activity: DispositionActivity, pendingCallId: Long) {
        runCatching { activity.db.pendingCallDao().markResolved(pendingCallId) }
    }
