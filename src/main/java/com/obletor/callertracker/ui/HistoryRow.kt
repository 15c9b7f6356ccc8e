package com.obletor.callertracker.ui

import com.obletor.callertracker.data.local.PendingAttempt

/**
 * A call-history row, paired with the lead's name resolved from the locally cached lead list (null when the
 * lead isn't cached or has no name). Combining the two Room streams keeps the binding free of a lookup and
 * the whole list reactive — a lead renamed in the background updates the row in place.
 */
internal data class HistoryRow(val attempt: PendingAttempt, val leadName: String?)
