/*
 * Defines three reason strings, with no ALL list or validity check.
 */
package com.obletor.callertracker.data

object WipeReason {
    const val PUSH = "push"
    const val DEACTIVATED = "deactivated"
    const val DEAD_MAN = "dead_man"
}
