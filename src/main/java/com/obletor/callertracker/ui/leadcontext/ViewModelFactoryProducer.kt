/*
 * Returns the activity's default ViewModelProvider factory each time it is invoked, as a function
 * object.
 */
package com.obletor.callertracker.ui.leadcontext

import androidx.activity.ComponentActivity
import androidx.lifecycle.ViewModelProvider

private class ViewModelFactoryProducer(private val activity: ComponentActivity) : () -> ViewModelProvider.Factory {
    override fun invoke(): ViewModelProvider.Factory = activity.defaultViewModelProviderFactory
}
