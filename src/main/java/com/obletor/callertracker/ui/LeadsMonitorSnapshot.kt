/*
 * Reads a ServiceHealth snapshot using the application context rather than the activity itself.
 */
package com.obletor.callertracker.ui

import com.obletor.callertracker.oem.ServiceHealth

suspend fun monitorHealthSnapshot(activity: LeadsActivity): ServiceHealth.Snapshot {
    return ServiceHealth.snapshot(activity.applicationContext)
}
