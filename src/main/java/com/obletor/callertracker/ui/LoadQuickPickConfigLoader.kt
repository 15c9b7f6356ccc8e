/*
 * Builds a PackConfig from three PackStore reads against the application context: the pack, its
 * quick picks and the calendar.
 */
package com.obletor.callertracker.ui

internal suspend fun DispositionActivity.loadQuickPickConfigLoader(): DispositionActivity.PackConfig {
    // The pack may be null, so conversion then stays null while the reason maps and typed fields
    // become empty.
    val pack     = com.obletor.callertracker.data.sync.PackStore.pack(applicationContext)
    // Passed through as read, with no fallback.
    val realPack = com.obletor.callertracker.data.sync.PackStore
        .quickPicksOrNull(applicationContext)
    val calendar = com.obletor.callertracker.data.sync.PackStore.calendar(applicationContext)
    return DispositionActivity.PackConfig(
        quickPicks             = realPack,
        calendar               = calendar,
        // A missing pack or field falls back to an empty value.
        outcomeReasons         = pack?.outcomeReasons         ?: emptyMap(),
        outcomeReasonsByCampaign = pack?.outcomeReasonsByCampaign ?: emptyMap(),
        typedFields            = pack?.typedFields            ?: emptyList(),
        conversion             = pack?.conversion,
    )
}
