/*
 * Delegates to the activity's isAlreadyHandled check, returning its answer unchanged.
 */
package com.obletor.callertracker.ui

internal suspend fun DispositionActivity.alreadyHandledCheck(record: DispositionActivity.CallRecord): Boolean =
    isAlreadyHandled(record)
