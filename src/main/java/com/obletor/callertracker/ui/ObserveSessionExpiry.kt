/*
 * Suspends while forwarding each shared unauthorized signal to the view model's session-expiry
 * handler.
 */
package com.obletor.callertracker.ui

import com.obletor.callertracker.data.remote.SessionEvents

internal suspend fun LeadsActivity.observeSessionExpiry() {
        SessionEvents.unauthorized.collect(SessionExpiryCollector(this))
    }
