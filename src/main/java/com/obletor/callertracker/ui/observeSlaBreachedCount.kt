/*
 * Suspends forever, passing each breached count to the activity's SLA render.
 */
package com.obletor.callertracker.ui

internal suspend fun TodayActivity.observeSlaBreachedCount(): Nothing =
    viewModel.slaBreachedCount.collect(SlaBreachedCountCollector(this))
