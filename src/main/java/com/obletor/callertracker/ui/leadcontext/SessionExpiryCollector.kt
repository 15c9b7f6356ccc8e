/*
 * Each unauthorized signal opens login and finishes this activity. The Unit value carries nothing,
 * so every emission is handled the same way.
 */
package com.obletor.callertracker.ui.leadcontext

import com.obletor.callertracker.ui.LoginActivity
import kotlinx.coroutines.flow.FlowCollector

/** Session became unauthorized → back to login. */
internal class SessionExpiryCollector(
    private val activity: LeadContextActivity
) : FlowCollector<Unit> {

    override suspend fun emit(value: Unit) {
        LoginActivity.restart(activity)
        activity.finish()
    }
}
