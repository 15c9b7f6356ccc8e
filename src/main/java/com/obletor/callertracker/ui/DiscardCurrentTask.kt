package com.obletor.callertracker.ui

import com.obletor.callertracker.R
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.withContext

internal suspend fun DispositionActivity.discardCurrentTask(record: DispositionActivity.CallRecord?) {
    // Only records with a positive pendingCallId are resolved, but advancing happens regardless,
    // even for a null record.
    if (record != null && record.pendingCallId > 0) {
        // Runs to completion even if the caller is cancelled; a failure is ignored.
        withContext(Dispatchers.IO + NonCancellable) {
            discardCurrentDbWriter(record)
        }
    }
    advance(getString(R.string.disp_discarded))
}
