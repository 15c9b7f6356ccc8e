/*
 * Each callsToday emission redraws the ring and notice; run suspends while collecting.
 */
package com.obletor.callertracker.ui

/** Observes today's call count. */
internal class CallsTodayObserver(private val activity: TodayActivity) {
    suspend fun run() {
        activity.viewModel.callsToday.collect(CallsTodayCollector(activity))
    }
}
