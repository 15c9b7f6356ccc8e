package com.obletor.callertracker.ui.disposition

import com.obletor.callertracker.data.remote.OutcomeReasonDto

/**
 * One pickable reason: the [reason] itself plus the outcome it files under.
 *
 * [carriesOutcome] is true when the reason is borrowed from a different outcome than the
 * one that was picked.
 */
data class ReasonChoice(
    val outcome: String,
    val reason: OutcomeReasonDto,
    val carriesOutcome: Boolean
)
