/*
 * Suspends forever, redrawing the talk display on each today's-talk-seconds emission.
 */
package com.obletor.callertracker.ui

internal suspend fun TodayActivity.observeTalkSecondsToday(): Nothing =
    viewModel.talkSecondsToday.collect(TalkSecondsTodayCollector(this))
