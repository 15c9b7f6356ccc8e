package com.obletor.callertracker.ui.leadcontext

/**
 * Events emitted by the Lead Context screen.
 */
sealed class ContextEvent {
    /** The session is no longer valid. */
    data object SessionExpired : ContextEvent()
    /** A refresh failed; [message] describes the failure. */
    data class RefreshFailed(val message: String) : ContextEvent()
    /** The device is offline. */
    data object Offline : ContextEvent()
}
