package com.obletor.callertracker.ui

import com.obletor.callertracker.R

/**
 * Each count of connected calls today redraws the connected tile.
 */
internal suspend fun TodayActivity.observeConnectedToday(): Nothing = viewModel.connectedToday.collect {
    binding.tileConnectedValue.bindTile(binding.tileConnected, it, getString(R.string.today_stat_connected))
}
