package com.obletor.callertracker.ui

import androidx.lifecycle.Observer

/** Adapts a plain function to an [Observer]. */
internal class ObserverAdapter(private val fn: (Any?) -> Unit) : Observer<Any?> {
    /**
     * Every value, including null, is passed straight to fn with no filtering.
     */
    override fun onChanged(value: Any?) = fn(value)
}
