/*
 * Extension helpers: one reads a numeric Bundle value whatever type it was stored as, one attaches
 * a callback for text changes.
 */
package com.obletor.callertracker.ui

import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.widget.TextView

// Reads a numeric extra whatever its boxed type; falls back when absent or unparsable.
internal fun Bundle.asLong(key: String, fallback: Long): Long = when (val v = get(key)) {
    is Long -> v
    is Int -> v.toLong()
    is Short -> v.toLong()
    is String -> v.toLongOrNull() ?: fallback
    else -> fallback
}

/**
 * Adds a new TextWatcher on each call, so calling it twice runs the action twice after every edit.
 */
internal fun TextView.doAfterTextChangedCompat(action: (CharSequence?) -> Unit) {
    addTextChangedListener(object : TextWatcher {
        // Only afterTextChanged acts; the other two callbacks are required by the interface and do
        // nothing.
        override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
        override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
        override fun afterTextChanged(s: Editable?) { action(s) }
    })
}
