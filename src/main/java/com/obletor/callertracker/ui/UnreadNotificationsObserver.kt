package com.obletor.callertracker.ui

/** Observes the unread notification count for the bell badge. */
internal class UnreadNotificationsObserver(private val activity: TodayActivity) {
    /**
     * Suspends while collecting; each emitted unread count reaches the bell badge.
     */
    suspend fun run() {
        activity.viewModel.unreadNotifications.collect(BellCollector(activity))
    }
}
