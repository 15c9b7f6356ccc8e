package com.obletor.callertracker.sync

import com.obletor.callertracker.data.remote.ApiResult

/**
 * What a sync attempt means for the row: finished, retried later, or stopped for a new login.
 */
enum class SyncOutcome {

    /** Done with the row — delivered, or failed with a non-transient HTTP error. */
    OK,

    /** 401. The session is gone. */
    UNAUTHORIZED,

    /** Transient failure; try again later. */
    RETRY;

    companion object {

        /**
         * The when has no else, so every ApiResult subtype is listed. Adding one breaks
         * compilation until it is mapped.
         */
        fun of(result: ApiResult<*>): SyncOutcome = when (result) {
            is ApiResult.Success -> OK
            is ApiResult.Unauthorized -> UNAUTHORIZED
            is ApiResult.NetworkError -> RETRY
            is ApiResult.HttpError -> if (isTransient(result.code)) RETRY else OK
        }

        /**
         * Server errors, 408, 429 and `code == 0` count as transient.
         */
        fun isTransient(code: Int) = code >= 500 || code == 408 || code == 429 || code == 0
    }
}
