package com.obletor.callertracker.ui.leads

/** One-shot messages from [LeadsViewModel] to the lead list. */
sealed class LeadsEvent {
    /** A line for the screen's snackbar. */
    data class Message(val text: String) : LeadsEvent()
}
