/*
 * Suspends while collecting the ever-fetched flag, re-rendering list state on every emission.
 */
package com.obletor.callertracker.ui

internal suspend fun LeadsActivity.observeEverFetched() {
        viewModel.everFetched.collect(EverFetchedCollector(this))
    }
