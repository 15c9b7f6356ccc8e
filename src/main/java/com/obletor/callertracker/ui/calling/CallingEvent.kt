package com.obletor.callertracker.ui.calling

import com.obletor.callertracker.data.remote.ApiResult

/**
 * Sealed, so a `when` over events is exhaustive, and adding a case forces every handler to deal
 * with it.
 */
internal sealed interface CallingEvent {
    /** A message for the user, given by the string resource [res] with optional [arg], [template] and [keys]. */
    data class Message(
        val res: Int,
        val arg: Any? = null,
        val template: Int = 0,
        val keys: List<String> = emptyList(),
    ) : CallingEvent

    /** The action failed with [result]. */
    data class Failure(val result: ApiResult<*>) : CallingEvent

    /** The session has expired. */
    data object SessionExpired : CallingEvent

    /** The calling flow has finished. */
    data object Finished : CallingEvent
}
