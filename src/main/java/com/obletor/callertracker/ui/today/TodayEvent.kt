package com.obletor.callertracker.ui.today

/** One-shot events the Today screen shows once. */
sealed class TodayEvent {
    /** A message for the snackbar. */
    data class Message(val text: String) : TodayEvent()
}
