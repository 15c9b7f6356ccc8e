/*
 * Narrows a pending-attempt list flow to the single attempt matching one awaited call. It emits
 * null while no attempt falls inside the 5-second window.
 */
package com.obletor.callertracker.ui.calling

import com.obletor.callertracker.data.local.PendingAttempt
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class OutcomeSignalPendingFlow(
    private val flow: Flow<List<PendingAttempt>>,
    private val await: AwaitedCall,
) : Flow<PendingAttempt?> {
    override suspend fun collect(collector: FlowCollector<PendingAttempt?>) = flow.collect(OutcomeSignalPendingCollector(collector, await))
}
