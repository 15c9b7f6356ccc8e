package com.obletor.callertracker.ui.calling

import com.obletor.callertracker.data.local.PendingAttempt
import kotlinx.coroutines.flow.FlowCollector

/** Emits the first pending attempt started no earlier than 5 s before the awaited call. */
internal class OutcomeSignalPendingCollector(
    private val collector: FlowCollector<PendingAttempt?>,
    private val await: AwaitedCall,
) : FlowCollector<List<PendingAttempt>> {
    override suspend fun emit(value: List<PendingAttempt>) {
        // The tolerance is 5 000 ms: an awaited start of 100 000 accepts attempts starting at 95
        // 000 or later.
        collector.emit(value.firstOrNull { it.startedAt >= await.startedAt - 5_000 })
    }
}
