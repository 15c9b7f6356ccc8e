package com.obletor.callertracker.ui.calling

/** Combine transform pairing a lead's identity with its history. */
internal class BindLeadPairLambda {
    /**
     * Returns the pair unchanged so the collector can destructure identity and history together.
     */
    suspend operator fun invoke(
        identity: CallingModeViewModel.Identity,
        history: CallingModeViewModel.History,
    ): Pair<CallingModeViewModel.Identity, CallingModeViewModel.History> = identity to history
}
