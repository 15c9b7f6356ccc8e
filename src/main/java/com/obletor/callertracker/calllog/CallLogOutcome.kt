package com.obletor.callertracker.calllog

/**
 * Why a [CallLogResult] came out the way it did.
 */
enum class CallLogOutcome {
    /** A matching call log row was found. */
    MATCHED,

    /** `READ_CALL_LOG` was not granted. */
    PERMISSION_DENIED,

    /** The log was readable, but no row matched the number and dial time. */
    NO_MATCH,

    /** The call log held no rows to match against. */
    EMPTY_LOG,

    /** The call log query threw. */
    QUERY_FAILED,
}
