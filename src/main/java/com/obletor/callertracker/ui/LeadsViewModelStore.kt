/*
 * Wraps the activity's ViewModelStore in a supplier, so the store is read only on demand.
 */
package com.obletor.callertracker.ui

import androidx.activity.ComponentActivity
import androidx.lifecycle.ViewModelStore

fun leadsViewModelStore(
    activity: ComponentActivity
): () -> ViewModelStore {
    return { activity.viewModelStore }
}
