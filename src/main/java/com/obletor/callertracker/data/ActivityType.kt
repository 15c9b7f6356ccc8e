/*
 * Names the activity events as fixed lowercase string values, grouped into session lifecycle, lead
 * handling, contact channels and reminders.
 */
package com.obletor.callertracker.data

/** Activity event types. */
object ActivityType {
    const val SESSION_START = "session_start"
    const val SESSION_PAUSE = "session_pause"
    const val SESSION_RESUME = "session_resume"
    const val SESSION_END = "session_end"
    const val LEAD_VIEWED = "lead_viewed"
    const val LEAD_SKIPPED = "lead_skipped"
    const val CALL_PLACED = "call_placed"
    const val WHATSAPP_OPENED = "whatsapp_opened"
    const val SMS_OPENED = "sms_opened"
    const val FOLLOWUP_SNOOZED = "followup_snoozed"
    const val ALARM_FIRED = "alarm_fired"

    /**
     * Holds all eleven constants above, in declaration order; nothing in this object checks a
     * value against it.
     */
    val ALL =
        listOf(
            SESSION_START, SESSION_PAUSE, SESSION_RESUME, SESSION_END,
            LEAD_VIEWED, LEAD_SKIPPED, CALL_PLACED, WHATSAPP_OPENED, SMS_OPENED,
            FOLLOWUP_SNOOZED, ALARM_FIRED,
        )
}
