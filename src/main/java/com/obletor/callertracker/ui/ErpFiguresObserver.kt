package com.obletor.callertracker.ui

import kotlinx.coroutines.flow.filterNotNull

/** Observes the ERP figures. */
internal class ErpFiguresObserver(private val activity: TodayActivity) {
    /**
     * Runs until erpFigures completes or the calling coroutine is cancelled. Nothing is rendered
     * until figures have been read (null before the first read or when none are stored).
     */
    suspend fun run() {
        activity.viewModel.erpFigures.filterNotNull().collect(ErpFiguresCollector(activity))
    }
}
