/*
 * Defines four type name strings and collects them in ALL.
 */
package com.obletor.callertracker.data

object TypedFieldType {
    const val TEXT = "text"
    const val NUMBER = "number"
    const val CHOICE = "choice"
    const val DATE = "date"

    val ALL = listOf(TEXT, NUMBER, CHOICE, DATE)
}
