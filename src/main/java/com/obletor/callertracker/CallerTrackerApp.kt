package com.obletor.callertracker

import android.app.Application
import com.obletor.callertracker.data.terminology.Terminology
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
        // The call monitor's channel, and the alert channel its prompts and the sync alerts use.
        CallMonitorService.ensureChannels(this)
        // A call the last process left without an outcome is offered back.
        MainScope().launch(Dispatchers.IO) { CrashRecovery.recoverInBackground(this@CallerTrackerApp) }
    }
}
