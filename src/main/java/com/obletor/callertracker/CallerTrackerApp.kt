package com.obletor.callertracker

import android.app.Application
import com.obletor.callertracker.alarm.FollowupAlarms
import com.obletor.callertracker.data.terminology.Terminology
import com.obletor.callertracker.notifications.UncalledLeadsWorker
import com.obletor.callertracker.service.CallMonitorService
import com.obletor.callertracker.sync.CrashRecovery
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.launch

/**
 * The app's process. Starts, once per process, what every screen, worker and notification reads.
 */
class CallerTrackerApp : Application() {
    override fun onCreate() {
        super.onCreate()
        // The label overrides follow the stored pack from the first screen on.
        Terminology.attach(this)
        // Follow-up alarms follow the follow-up table from now on, after one rebuild.
        FollowupAlarms.startWatching(this)
        // The 2-hourly uncalled-leads nudge; KEEP leaves a schedule already there alone.
        UncalledLeadsWorker.ensureScheduled(this)
        // The call monitor's channel, and the alert channel its prompts and the sync alerts use.
        CallMonitorService.ensureChannels(this)
        // A call the last process left without an outcome is offered back.
        MainScope().launch(Dispatchers.IO) { CrashRecovery.recoverInBackground(this@CallerTrackerApp) }
    }
}
