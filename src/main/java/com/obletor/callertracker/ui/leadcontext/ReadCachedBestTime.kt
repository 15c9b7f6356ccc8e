/*
 * Reads this lead's cached best-time string from SyncCursor under its per-lead key.
 */
package com.obletor.callertracker.ui.leadcontext

import com.obletor.callertracker.data.sync.SyncCursor

private suspend fun LeadContextViewModel.readCachedBestTime(): String? =
    SyncCursor.getRaw(app, LeadContextViewModel.bestTimeKey(leadId))
