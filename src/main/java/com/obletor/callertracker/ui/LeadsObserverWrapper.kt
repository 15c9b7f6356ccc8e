/*
 * Adapts a Kotlin function to a lifecycle Observer; equality and hash follow the wrapped function,
 * so two wrappers around the same function compare equal.
 */
package com.obletor.callertracker.ui

import androidx.lifecycle.Observer

class LeadsObserverWrapper<T>(
    private val function: (T) -> Unit
) : Observer<T> {
    override fun onChanged(value: T) {
        function(value)
    }

    override fun equals(other: Any?): Boolean {
        return other is LeadsObserverWrapper<*> && function == other.function
    }

    override fun hashCode(): Int {
        return function.hashCode()
    }
}
