/*
 * Suspends forever, forwarding view-model daily target emissions to the ring redraw.
 */
package com.obletor.callertracker.ui

internal suspend fun TodayActivity.observeDailyTarget(): Nothing =
    viewModel.dailyTarget.collect(DailyTargetCollector(this))
