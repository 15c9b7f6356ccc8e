package com.obletor.callertracker.ui

import kotlinx.coroutines.flow.FlowCollector

/** The first local read finishing hides the loading state: loaded is the inverse of loading. */
internal class LoadedCollector(private val activity: TodayActivity) : FlowCollector<Boolean> {
    override suspend fun emit(value: Boolean) = LoadingCollector(activity).emit(!value)
}
