/*
 * Suspends forever, collecting the view model's loaded flow into LoadedCollector.
 */
package com.obletor.callertracker.ui

internal suspend fun TodayActivity.observeLoaded(): Nothing =
    viewModel.loaded.collect(LoadedCollector(this))
