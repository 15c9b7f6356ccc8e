/*
 * Looks up the pending attempt stored under a recovered UUID, possibly null.
 */
package com.obletor.callertracker.ui

import com.obletor.callertracker.data.local.PendingAttempt

internal suspend fun DispositionActivity.reconcileRestoredSaveExisting(recoveredUuid: String): PendingAttempt? =
    db.attemptDao().getByUuid(recoveredUuid)
