/*
 * Hands an existing follow-up to FollowupAlarmBridge for scheduling with the application context,
 * returning the bridge's result.
 */
package com.obletor.callertracker.ui

import com.obletor.callertracker.data.local.FollowupEntity
import com.obletor.callertracker.ui.disposition.FollowupAlarmBridge

internal suspend fun DispositionActivity.reconcileRestoredSaveSchedule(existing: FollowupEntity): FollowupAlarmBridge.Result =
    FollowupAlarmBridge.schedule(applicationContext, existing)
