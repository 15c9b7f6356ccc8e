package com.obletor.callertracker.ui

import com.obletor.callertracker.R

/**
 * collect suspends the caller for as long as this flow keeps emitting.
 */
private suspend fun TodayActivity.observeTalkTargetMin() = viewModel.talkTargetMin.collect {
    binding.tileConnectedValue.bindTile(binding.tileConnected, it, getString(R.string.today_stat_connected))
}
