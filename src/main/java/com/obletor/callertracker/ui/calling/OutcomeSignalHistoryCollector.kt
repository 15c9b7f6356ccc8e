/*
 * Emits the first history entry that started no earlier than 5,000 before the awaited call's
 * start, or null if there is none. For example, a start of 100000 accepts 95000.
 */
package com.obletor.callertracker.ui.calling

import com.obletor.callertracker.data.local.AttemptHistoryEntity
import kotlinx.coroutines.flow.FlowCollector

internal class OutcomeSignalHistoryCollector(
    private val collector: FlowCollector<AttemptHistoryEntity?>,
    private val await: AwaitedCall,
) : FlowCollector<List<AttemptHistoryEntity>> {
    override suspend fun emit(value: List<AttemptHistoryEntity>) {
        collector.emit(value.firstOrNull { it.startedAt >= await.startedAt - 5_000 })
    }
}
