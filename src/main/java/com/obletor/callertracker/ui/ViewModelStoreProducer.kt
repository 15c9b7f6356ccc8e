/*
 * Supplies the activity's view model store, read on each call rather than captured at
 * construction.
 */
package com.obletor.callertracker.ui

import androidx.activity.ComponentActivity

internal class ViewModelStoreProducer(private val activity: ComponentActivity) :
    () -> androidx.lifecycle.ViewModelStore {
    override fun invoke() = activity.viewModelStore
}
