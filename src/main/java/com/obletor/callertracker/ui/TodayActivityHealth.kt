package com.obletor.callertracker.ui

import com.obletor.callertracker.oem.ServiceHealth

/** Takes a service-health snapshot using the application context. */
@JvmSynthetic
internal fun TodayActivity.snapshotServiceHealth(): ServiceHealth.Snapshot =
    ServiceHealth.snapshot(applicationContext)
