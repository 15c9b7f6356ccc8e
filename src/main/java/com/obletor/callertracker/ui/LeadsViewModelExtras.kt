/*
 * Builds a CreationExtras supplier: the caller's producer wins, and the activity's defaults cover
 * a null producer or a null result.
 */
package com.obletor.callertracker.ui

import androidx.activity.ComponentActivity
import androidx.lifecycle.viewmodel.CreationExtras

fun leadsViewModelExtras(
    extrasProducer: (() -> CreationExtras?)?,
    activity: ComponentActivity
): () -> CreationExtras {
    return {
        extrasProducer?.invoke() ?: activity.defaultViewModelCreationExtras
    }
}
