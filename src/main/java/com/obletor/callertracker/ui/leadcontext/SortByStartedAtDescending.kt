package com.obletor.callertracker.ui.leadcontext

import com.obletor.callertracker.data.local.AttemptHistoryEntity

/** Newest attempt first. */
private fun List<AttemptHistoryEntity>.sortByStartedAtDescending():
    List<AttemptHistoryEntity> = sortedByDescending { it.startedAt }
