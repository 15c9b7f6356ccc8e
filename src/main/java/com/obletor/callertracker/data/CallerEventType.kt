package com.obletor.callertracker.data

object CallerEventType {
    const val SHIFT_STARTED = "shift_started"

    /** A lead was created from an inbound call. */
    const val LEAD_CREATED_FROM_INBOUND = "lead_created_from_inbound"

    const val WIPED = "wiped"

    /**
     * ALL must list every event type declared above.
     */
    val ALL = listOf(SHIFT_STARTED, LEAD_CREATED_FROM_INBOUND, WIPED)
}
