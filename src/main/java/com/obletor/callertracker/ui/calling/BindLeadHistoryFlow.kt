/*
 * Turns an attempt-list flow into a History flow by sending every upstream collection through
 * BindLeadHistoryCollector, one summary per emitted list.
 */
package com.obletor.callertracker.ui.calling

import com.obletor.callertracker.data.local.AttemptHistoryEntity
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class BindLeadHistoryFlow(private val flow: Flow<List<AttemptHistoryEntity>>) : Flow<CallingModeViewModel.History> {
    override suspend fun collect(collector: FlowCollector<CallingModeViewModel.History>) = flow.collect(BindLeadHistoryCollector(collector))
}
