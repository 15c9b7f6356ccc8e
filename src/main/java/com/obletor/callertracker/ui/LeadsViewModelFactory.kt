/*
 * Returns a supplier that reads the activity's default ViewModel factory only when it is invoked.
 */
package com.obletor.callertracker.ui

import androidx.activity.ComponentActivity
import androidx.lifecycle.ViewModelProvider

fun leadsViewModelFactory(
    activity: ComponentActivity
): () -> ViewModelProvider.Factory {
    return { activity.defaultViewModelProviderFactory }
}
