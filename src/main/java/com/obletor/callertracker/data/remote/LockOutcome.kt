/*
 * A three-way result: Acquired carries the response, Conflict describes the current holder with an
 * optional body, and Failed wraps any ApiResult.
 */
package com.obletor.callertracker.data.remote

/**
 * Outcome of a lock request.
 */
sealed class LockOutcome {
    data class Acquired(val body: LockResponse) : LockOutcome()
    data class Conflict(
        val holderName: String?,
        val holderId: Long?,
        val lockedUntil: String?,
        val message: String?,
        val body: LockResponse?,
    ) : LockOutcome()
    data class Failed(val result: ApiResult<*>) : LockOutcome()
}
