/*
 * Supplies view model creation extras: the given producer's result when one exists and is
 * non-null, otherwise the activity's default extras.
 */
package com.obletor.callertracker.ui

import androidx.activity.ComponentActivity

internal class CreationExtrasProducer(
    private val extrasProducer: (() -> androidx.lifecycle.viewmodel.CreationExtras)?,
    private val activity: ComponentActivity,
) : () -> androidx.lifecycle.viewmodel.CreationExtras {
    override fun invoke(): androidx.lifecycle.viewmodel.CreationExtras =
        extrasProducer?.invoke() ?: activity.defaultViewModelCreationExtras
}
