package com.obletor.callertracker.ui.calling

import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.update

/** Mirrors the observed queue size into state for [CallingModeViewModel.observeQueueSize]. */
internal class ObserveQueueSizeCollector(
    private val model: CallingModeViewModel,
) : FlowCollector<Int> {
    override suspend fun emit(value: Int) {
        // The atomic update keeps fields written concurrently by other collectors.
        model._state.update { it.copy(queueTotal = value) }
    }
}
