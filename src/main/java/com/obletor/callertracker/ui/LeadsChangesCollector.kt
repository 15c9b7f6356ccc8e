/*
 * Marks every current row of the leads adapter as changed on each emitted Int, ignoring the value
 * itself; an empty adapter is skipped.
 */
package com.obletor.callertracker.ui

import kotlinx.coroutines.flow.FlowCollector

class LeadsChangesCollector(
    private val activity: LeadsActivity
) : FlowCollector<Int> {
    override suspend fun emit(value: Int) {
        if (activity.adapter.itemCount > 0) activity.adapter.notifyItemRangeChanged(0, activity.adapter.itemCount)
    }
}
