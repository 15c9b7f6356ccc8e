package com.obletor.callertracker.ui.leadcontext

import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow

/** Emits the current wall-clock time every 30 s. */
fun tickerFlow(): Flow<Long> = flow {
    // Emits once at once, then every 30 s, until the collecting coroutine is cancelled.
    while (true) {
        emit(System.currentTimeMillis())
        delay(30_000L)
    }
}
