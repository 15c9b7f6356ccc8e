package com.obletor.callertracker.data.remote

import android.content.Context
import com.obletor.callertracker.R

/**
 * A blank server message falls back to the code-formatted error; Success maps to unknown-error
 * text.
 */
fun ApiResult<*>.userMessage(context: Context): String = when (this) {
    is ApiResult.Unauthorized -> context.getString(R.string.error_session_expired)
    is ApiResult.NetworkError -> context.getString(R.string.error_network)
    is ApiResult.HttpError ->
        message?.takeIf { it.isNotBlank() } ?: context.getString(R.string.error_server, code)
    is ApiResult.Success -> context.getString(R.string.error_unknown)
}
