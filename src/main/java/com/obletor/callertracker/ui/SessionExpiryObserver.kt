/*
 * Each unauthorized event from SessionEvents makes the view model handle session expiry; run
 * suspends while collecting.
 */
package com.obletor.callertracker.ui

import com.obletor.callertracker.data.remote.SessionEvents

/** Listens for unauthorized session events. */
internal class SessionExpiryObserver(private val activity: TodayActivity) {
    suspend fun run() {
        SessionEvents.unauthorized.collect(TodaySessionExpiryCollector(activity))
    }
}
