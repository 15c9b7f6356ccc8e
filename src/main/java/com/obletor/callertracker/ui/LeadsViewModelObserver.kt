package com.obletor.callertracker.ui

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Each collection suspends, so each gets its own child coroutine. Cancelling this scope stops all
 * nine.
 */
fun CoroutineScope.observeLeadsViewModel(activity: LeadsActivity) {
    launch { observeLeadsPart1(activity) }
    launch { observeLeadsPart2(activity) }
    launch { observeLeadsPart3(activity) }
    launch { observeLeadsPart4(activity) }
    launch { observeLeadsPart5(activity) }
    launch { observeChanges(activity) }
    launch { observeEvents(activity) }
    launch { observeSessionExpired(activity) }
    launch { observeSignedOut(activity) }
}
