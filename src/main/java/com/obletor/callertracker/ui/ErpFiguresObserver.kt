package com.obletor.callertracker.ui

/** Observes the ERP figures. */
internal class ErpFiguresObserver(private val activity: TodayActivity) {
    /**
     * Runs until erpFigures completes or the calling coroutine is cancelled.
     */
    suspend fun run() {
        activity.viewModel.erpFigures.collect(ErpFiguresCollector(activity))
    }
}
