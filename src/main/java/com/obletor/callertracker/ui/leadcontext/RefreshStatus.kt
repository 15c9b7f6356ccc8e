package com.obletor.callertracker.ui.leadcontext

/** Refresh state of the lead-context screen. */
sealed class RefreshStatus {
    data object Idle : RefreshStatus()
    data object Offline : RefreshStatus()
    /**
     * Only Failed carries data; Idle and Offline are singletons.
     */
    data class Failed(val message: String) : RefreshStatus()
}
