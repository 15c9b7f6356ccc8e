package com.obletor.callertracker.call

/**
 * The outcome of a call attempt.
 *
 * A sealed hierarchy rather than an enum because [Placed] and the failure cases carry data.
 */
sealed class CallResult {

    /**
     * Only Placed counts. PermissionRequired, InvalidNumber, NoDialer and Failed all return false,
     * so callers can branch on this without a when over every case, and any case added later is
     * false unless it is Placed.
     */
    fun isPlaced(): Boolean = this is Placed

    /** The pending call id when a call was placed, otherwise `null`. */
    fun pendingCallIdOrNull(): Long? = (this as? Placed)?.pendingCallId

    /** The call was started. This is the only outcome that means a call ran. */
    data class Placed(
        val pendingCallId: Long,
        val leadId: Long,
        val phone: String,
        /** The number handed to the OS. */
        val dialledNumber: String,
        val startedAt: Long,
        /** True when the caller reused an open breadcrumb. */
        val reusedBreadcrumb: Boolean,
        /** False means the call was placed but nothing is listening to call state. */
        val monitorStarted: Boolean,
        /** Practice mode was on, so this was a rehearsal; the message must say so. */
        val practice: Boolean = false,
    ) : CallResult()

    /** Required permissions are not granted. [permissions] lists what is missing. */
    data class PermissionRequired(val permissions: List<String>) : CallResult()

    /** The stored number was empty or could not be turned into a usable dial string. */
    data class InvalidNumber(val raw: String?) : CallResult()

    /** No app on the device can handle the call. */
    data object NoDialer : CallResult()

    /** Starting the call failed with [cause]. */
    data class Failed(val cause: Throwable) : CallResult()
}
