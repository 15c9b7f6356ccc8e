/*
 * Turns a pending-call list flow into a handled flag for one awaited call, checked again on each
 * list the upstream emits.
 */
package com.obletor.callertracker.ui.calling

import com.obletor.callertracker.data.local.PendingCall
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class OutcomeSignalHandledFlow(
    private val flow: Flow<List<PendingCall>>,
    private val await: AwaitedCall,
) : Flow<Boolean> {
    override suspend fun collect(collector: FlowCollector<Boolean>) = flow.collect(OutcomeSignalHandledCollector(collector, await))
}
