package com.obletor.callertracker.ui.leadcontext

import android.util.Log
import kotlinx.coroutines.flow.FlowCollector

/** Logs a failed read and emits [fallback] in its place. */
private suspend inline fun <T> FlowCollector<T>.emitFallbackOnError(
    vm: LeadContextViewModel,
    what: String,
    fallback: T,
    e: Throwable,
) {
    Log.w("LeadContextVM", "reading $what for lead ${vm.leadId} failed", e)
    // Collectors get the fallback value in place of the error.
    emit(fallback)
}
