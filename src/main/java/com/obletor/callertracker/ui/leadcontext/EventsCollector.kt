/*
 * Turns each view-model event into an activity action. A session-expiry event opens login and
 * finishes this activity. Offline and refresh-failure events show an error snackbar, and the
 * refresh-failure snackbar includes the failure message.
 */
package com.obletor.callertracker.ui.leadcontext

import com.obletor.callertracker.R
import com.obletor.callertracker.ui.LoginActivity
import kotlinx.coroutines.flow.FlowCollector

/** One-shot lead-context events. */
internal class EventsCollector(
    private val activity: LeadContextActivity
) : FlowCollector<ContextEvent> {

    override suspend fun emit(value: ContextEvent) {
        when (val e = value) {
            is ContextEvent.SessionExpired -> {
                LoginActivity.restart(activity)
                activity.finish()
            }
            is ContextEvent.Offline -> activity.snack(activity.getString(R.string.context_refresh_offline), error = true)
            is ContextEvent.RefreshFailed -> activity.snack(
                activity.getString(R.string.context_refresh_failed, e.message), error = true)
        }
    }
}
