/*
 * Fetches one follow-up by id; callers must handle the nullable result.
 */
package com.obletor.callertracker.ui

import com.obletor.callertracker.data.local.FollowupEntity

internal suspend fun loadFollowup(activity: DispositionActivity, followupId: String): FollowupEntity? =
    activity.db.followupDao().getById(followupId)
