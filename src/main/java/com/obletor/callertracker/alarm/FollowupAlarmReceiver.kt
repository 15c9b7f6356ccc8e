package com.obletor.callertracker.alarm

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

// SHELL(issue 13): only the surface other parts use; the receiver is written with its issue.
class FollowupAlarmReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {}
}
