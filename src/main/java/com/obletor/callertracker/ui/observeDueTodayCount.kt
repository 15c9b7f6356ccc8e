/*
 * Each due-today count redraws the due tile, labelled by dueTileLabel.
 */
package com.obletor.callertracker.ui

internal suspend fun TodayActivity.observeDueTodayCount(): Nothing = viewModel.dueTodayCount.collect {
    binding.tileDueValue.bindTile(binding.tileDue, it, dueTileLabel())
}
