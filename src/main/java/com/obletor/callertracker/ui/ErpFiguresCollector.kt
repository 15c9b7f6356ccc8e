/*
 * Passes every MyFiguresDto it receives straight to renderErpFigures; ErpFiguresObserver drops
 * null values before they reach it.
 */
package com.obletor.callertracker.ui

import com.obletor.callertracker.data.remote.MyFiguresDto
import kotlinx.coroutines.flow.FlowCollector

/** Renders the ERP figures. */
internal class ErpFiguresCollector(
    private val activity: TodayActivity,
) : FlowCollector<MyFiguresDto> {
    override suspend fun emit(value: MyFiguresDto) { activity.renderErpFigures(value) }
}
