package com.obletor.callertracker.ui.leadcontext

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Each collect suspends, so each needs its own launch; cancelling this scope stops all six.
 */
internal fun CoroutineScope.observeState(activity: LeadContextActivity) {
        launch { collectState(activity) }
        launch { collectRefreshing(activity) }
        launch { collectRefreshStatus(activity) }
        launch { collectTerminologyChanges(activity) }
        launch { collectEvents(activity) }
        launch { collectSessionExpiry(activity) }
    }
