package com.obletor.callertracker.ui

import kotlinx.coroutines.flow.FlowCollector

/** The unread notification count drives the bell badge. */
internal class BellCollector(private val activity: TodayActivity) : FlowCollector<Int> {
    /**
     * Every count, including zero, is forwarded to renderBell without checks.
     */
    override suspend fun emit(value: Int) { activity.renderBell(value) }
}
