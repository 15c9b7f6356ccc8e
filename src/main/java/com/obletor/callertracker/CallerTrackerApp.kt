package com.obletor.callertracker

import android.app.Application
import com.obletor.callertracker.data.terminology.Terminology

/**
 * The app's process. Starts, once per process, what every screen, worker and notification reads.
 */
class CallerTrackerApp : Application() {
    override fun onCreate() {
        super.onCreate()
        // The label overrides follow the stored pack from the first screen on.
        Terminology.attach(this)
    }
}
