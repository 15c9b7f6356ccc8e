/*
 * Each talk target in minutes goes to a TalkCollector built on this activity.
 */
package com.obletor.callertracker.ui

internal suspend fun TodayActivity.observeTalkTargetMin(): Nothing = viewModel.talkTargetMin.collect(TalkCollector(this))
