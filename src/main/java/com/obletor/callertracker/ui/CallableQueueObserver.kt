package com.obletor.callertracker.ui

/** Observes the callable queue count. */
internal class CallableQueueObserver(private val activity: TodayActivity) {
    /**
     * Runs until callableQueueCount completes or the calling coroutine is cancelled.
     */
    suspend fun run() {
        activity.viewModel.callableQueueCount.collect(QueueHintCollector(activity))
    }
}
