/*
 * Collects the app-wide unauthorized signal, and each signal sends this activity back to login.
 */
package com.obletor.callertracker.ui.leadcontext

import com.obletor.callertracker.data.remote.SessionEvents

internal suspend fun collectSessionExpiry(activity: LeadContextActivity) {
        SessionEvents.unauthorized.collect(SessionExpiryCollector(activity))
    }
