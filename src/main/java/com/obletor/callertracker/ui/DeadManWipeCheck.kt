package com.obletor.callertracker.ui

import com.obletor.callertracker.data.wipe.DeadMan

/** Runs the dead-man wipe check for the Today screen; true when it wiped. */
internal class DeadManWipeCheck(private val activity: TodayActivity) {
    /**
     * Suspends until DeadMan.enforce finishes and returns its result as is.
     */
    suspend fun check(): Boolean = DeadMan.enforce(activity)
}
