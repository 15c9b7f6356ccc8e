/*
 * Emits true only when the awaited pending call id is positive and missing from the latest
 * pending-call list. An id of zero or below always emits false.
 */
package com.obletor.callertracker.ui.calling

import com.obletor.callertracker.data.local.PendingCall
import kotlinx.coroutines.flow.FlowCollector

internal class OutcomeSignalHandledCollector(
    private val collector: kotlinx.coroutines.flow.FlowCollector<Boolean>,
    private val await: AwaitedCall,
) : FlowCollector<List<PendingCall>> {
    override suspend fun emit(value: List<PendingCall>) {
        collector.emit(await.pendingCallId > 0L && value.none { it.id == await.pendingCallId })
    }
}
