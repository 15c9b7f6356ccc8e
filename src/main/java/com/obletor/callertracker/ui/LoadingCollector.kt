package com.obletor.callertracker.ui

import kotlinx.coroutines.flow.FlowCollector

/** Shows or hides the loading state. */
internal class LoadingCollector(
    private val activity: TodayActivity,
) : FlowCollector<Boolean> {
    /**
     * True and false are both forwarded; renderLoading decides show or hide.
     */
    override suspend fun emit(value: Boolean) { activity.renderLoading(value) }
}
