/*
 * Names lead-lock operations.
 */
package com.obletor.callertracker.data

/** Lead-lock actions. */
object LockAction {
    const val ACQUIRE = "acquire"
    const val EXTEND = "extend"
    const val RELEASE = "release"

    /**
     * 900 seconds, that is 15 minutes.
     */
    const val DEFAULT_TTL_SEC = 900
}
