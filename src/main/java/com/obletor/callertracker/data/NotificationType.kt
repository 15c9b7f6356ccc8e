/*
 * Names notification kinds as strings; no ALL list or isValid check exists here.
 */
package com.obletor.callertracker.data

object NotificationType {
    const val ANNOUNCEMENT = "announcement"
    const val FOLLOWUP_DUE = "followup_due"
    const val LEAD_ASSIGNED = "lead_assigned"
    const val SYSTEM = "system"
    const val TARGET = "target"
}
