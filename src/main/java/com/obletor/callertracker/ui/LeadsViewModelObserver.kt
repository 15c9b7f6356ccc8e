package com.obletor.callertracker.ui

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Each collection suspends, so each gets its own child coroutine. Cancelling this scope stops all
 * eleven.
 */
fun CoroutineScope.observeLeadsViewModel(activity: LeadsActivity) {
    launch { activity.observeLeads() }
    launch { activity.observeListLoading() }
    launch { activity.observePendingCount() }
    launch { activity.observeRefreshing() }
    launch { activity.observeEverFetched() }
    launch { activity.observeMonitorHealth() }
    launch { activity.observeSessionExpiry() }
    launch { observeChanges(activity) }
    launch { observeEvents(activity) }
    launch { observeSessionExpired(activity) }
    launch { observeSignedOut(activity) }
}
