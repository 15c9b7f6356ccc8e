package com.obletor.callertracker.ui

import com.obletor.callertracker.R

/**
 * Shares the connected tile with observeTalkTargetMin; whichever emits last is shown.
 */
private suspend fun TodayActivity.observeConnectedToday() = viewModel.connectedToday.collect {
    binding.tileConnectedValue.bindTile(binding.tileConnected, it, getString(R.string.today_stat_connected))
}
