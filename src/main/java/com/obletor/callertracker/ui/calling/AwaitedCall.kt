package com.obletor.callertracker.ui.calling

/** The call we placed and are now waiting on, bound to its pending-call id. */
data class AwaitedCall(val leadId: Long, val startedAt: Long, val pendingCallId: Long)
