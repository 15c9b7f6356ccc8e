package com.obletor.callertracker.ui.login

import android.content.Context
import androidx.annotation.StringRes
import com.obletor.callertracker.R
import com.obletor.callertracker.data.remote.ApiResult
import com.obletor.callertracker.data.remote.userMessage
import com.obletor.callertracker.ui.terminology.Words

/**
 * A user-visible login message, kept UI-free here so the ViewModel can be
 * unit tested without a [Resources] instance.
 *
 * [FromApi] renders an [ApiResult] through [userMessage].
 *
 * [Vocab] carries terminology-aware messages: [builtIn] is the `R.string.*`
 * id of the built-in template, [template] the alternative template, and
 * [keys] the values handed to [Words.phrase], which renders the body.
 *
 * A failure while resolving a [Res] or [Vocab] falls back to the generic
 * unknown-error string.
 */
sealed class LoginMessage {
    data class Res(@StringRes val id: Int) : LoginMessage()
    data class FromApi(val result: ApiResult<*>) : LoginMessage()
    data class Vocab(
        @StringRes val builtIn: Int,
        @StringRes val template: Int,
        val keys: List<String>,
    ) : LoginMessage()

    /**
     * Never throws for Res or Vocab: any Throwable there, including a missing resource id, becomes
     * the generic unknown-error string. FromApi has no such wrapper here and relies on
     * userMessage.
     */
    fun resolve(context: Context): String = when (this) {
        is Res -> try {
            context.getString(id)
        } catch (_: Throwable) {
            // Catching Throwable keeps a bad id from crashing the message panel.
            context.getString(R.string.error_unknown)
        }
        is FromApi -> result.userMessage(context)
        is Vocab -> try {
            Words.phrase(context, builtIn, template, keys)
        } catch (_: Throwable) {
            context.getString(R.string.error_unknown)
        }
    }
}
