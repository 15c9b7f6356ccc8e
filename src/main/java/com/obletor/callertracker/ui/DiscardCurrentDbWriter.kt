/*
 * Marks the record's pending call resolved in the database, capturing any thrown failure in the
 * returned Result.
 */
package com.obletor.callertracker.ui

internal suspend fun DispositionActivity.discardCurrentDbWriter(record: DispositionActivity.CallRecord): Result<Unit> =
    runCatching { db.pendingCallDao().markResolved(record.pendingCallId) }
