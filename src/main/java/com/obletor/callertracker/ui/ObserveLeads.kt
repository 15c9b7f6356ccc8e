/*
 * Suspends while collecting the view model's leads, rendering each emitted list.
 */
package com.obletor.callertracker.ui

internal suspend fun LeadsActivity.observeLeads() {
        viewModel.leads.collect(LeadsCollector(this))
    }
