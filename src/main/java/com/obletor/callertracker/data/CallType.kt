/*
 * Stores call outcomes as strings and converts Android call-log type codes into them.
 */
package com.obletor.callertracker.data

object CallType {
    const val OUTGOING = "outgoing"
    const val MISSED = "missed"
    const val REJECTED = "rejected"
    const val BLOCKED = "blocked"
    const val UNKNOWN = "unknown"

    /**
     * Exactly the five values fromCallLogType can return.
     */
    val ALL = listOf(OUTGOING, MISSED, REJECTED, BLOCKED, UNKNOWN)

    fun isValid(value: String?): Boolean = value != null && value in ALL

    /** Map an Android CallLog.Calls.TYPE_* integer to our call_type string. */
    fun fromCallLogType(type: Int): String =
        when (type) {
            // Only these four codes map by name; any other code, including the incoming one,
            // becomes UNKNOWN.
            android.provider.CallLog.Calls.OUTGOING_TYPE -> OUTGOING
            android.provider.CallLog.Calls.MISSED_TYPE -> MISSED
            android.provider.CallLog.Calls.REJECTED_TYPE -> REJECTED
            android.provider.CallLog.Calls.BLOCKED_TYPE -> BLOCKED
            else -> UNKNOWN
        }
}
