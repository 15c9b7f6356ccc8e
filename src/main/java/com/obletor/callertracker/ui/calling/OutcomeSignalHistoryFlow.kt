/*
 * Wraps a history-list flow so that each collection narrows it, through
 * OutcomeSignalHistoryCollector, to the entry matching one awaited call, or to null.
 */
package com.obletor.callertracker.ui.calling

import com.obletor.callertracker.data.local.AttemptHistoryEntity
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class OutcomeSignalHistoryFlow(
    private val flow: Flow<List<AttemptHistoryEntity>>,
    private val await: AwaitedCall,
) : Flow<AttemptHistoryEntity?> {
    override suspend fun collect(collector: FlowCollector<AttemptHistoryEntity?>) = flow.collect(OutcomeSignalHistoryCollector(collector, await))
}
