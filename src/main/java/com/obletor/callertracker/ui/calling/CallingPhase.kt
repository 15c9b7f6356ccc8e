package com.obletor.callertracker.ui.calling

/** Where the calling screen is in its walk through the queue. */
enum class CallingPhase {
    /** Looking for the next lead. */
    LOADING,

    /** A lead is on screen. */
    LEAD,

    /** No callable lead is left in the queue. */
    EXHAUSTED,
}
