/*
 * Returns the activity's ViewModelStore, reading it on each invocation rather than at
 * construction.
 */
package com.obletor.callertracker.ui.leadcontext

import androidx.activity.ComponentActivity
import androidx.lifecycle.ViewModelStore

private class ViewModelStoreProducer(private val activity: ComponentActivity) : () -> ViewModelStore {
    override fun invoke(): ViewModelStore = activity.viewModelStore
}
