/*
 * Supplies the activity's default view model factory, read on each call rather than captured at
 * construction.
 */
package com.obletor.callertracker.ui

import androidx.activity.ComponentActivity

internal class ViewModelFactoryProducer(private val activity: ComponentActivity) :
    () -> androidx.lifecycle.ViewModelProvider.Factory {
    override fun invoke() = activity.defaultViewModelProviderFactory
}
