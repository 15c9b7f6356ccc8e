/*
 * Sealed outcome of a remote call: data, an HTTP error, a network failure or a lost session. Error
 * cases are ApiResult<Nothing>, so map passes them on unchanged under any type.
 */
package com.obletor.callertracker.data.remote

import android.content.Context
import com.obletor.callertracker.R

sealed class ApiResult<out T> {

    data class Success<T>(val data: T) : ApiResult<T>()

    data class HttpError(val code: Int, val message: String?) : ApiResult<Nothing>()

    data class NetworkError(val cause: Throwable) : ApiResult<Nothing>()

    data object Unauthorized : ApiResult<Nothing>()

    val isSuccess: Boolean get() = this is Success
    fun dataOrNull(): T? = (this as? Success)?.data

    fun <R> map(transform: (T) -> R): ApiResult<R> = when (this) {
        is Success      -> Success(transform(data))
        is HttpError    -> this
        is NetworkError -> this
        is Unauthorized -> this
    }
}

/**
 * HttpError prefers the server's non-blank message, else formats its code into the server error
 * text; Success carries no error, so it gets the unknown-error string.
 */
fun ApiResult<*>.userMessage(context: Context): String = when (this) {
    is ApiResult.Unauthorized -> context.getString(R.string.error_session_expired)
    is ApiResult.NetworkError -> context.getString(R.string.error_network)
    is ApiResult.HttpError ->
        message?.takeIf { it.isNotBlank() } ?: context.getString(R.string.error_server, code)
    is ApiResult.Success -> context.getString(R.string.error_unknown)
}
