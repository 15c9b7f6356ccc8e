package com.obletor.callertracker.notifications

import android.content.Context

// SHELL(issue 13): only the surface other parts use; the worker is written with its issue.
object FollowupSnoozeWorker {
    fun enqueue(context: Context, followupId: String, newDueAt: Long, minutes: Int) {}
}
