/*
 * Summarizes each emitted attempt list into a History holding the list, its size, the count of
 * attempts with a positive duration, and the first attempt with a note.
 */
package com.obletor.callertracker.ui.calling

import com.obletor.callertracker.data.local.AttemptHistoryEntity
import kotlinx.coroutines.flow.FlowCollector

internal class BindLeadHistoryCollector(
    private val collector: kotlinx.coroutines.flow.FlowCollector<CallingModeViewModel.History>,
) : FlowCollector<List<AttemptHistoryEntity>> {
    override suspend fun emit(value: List<AttemptHistoryEntity>) {
        val timeline = value
        // An empty list gives a null lastNote and zero for both counts, and firstOrNull follows
        // the list's own order.
        collector.emit(
            CallingModeViewModel.History(
                lastNote = timeline.firstOrNull { !it.notes.isNullOrBlank() },
                timeline = timeline,
                attempts = timeline.size,
                connected = timeline.count { it.durationSec > 0 },
            ),
        )
    }
}
