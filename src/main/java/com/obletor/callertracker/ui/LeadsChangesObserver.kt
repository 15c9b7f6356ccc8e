/*
 * Feeds Terminology.changes into a LeadsChangesCollector, suspending for as long as collection
 * runs.
 */
package com.obletor.callertracker.ui

import com.obletor.callertracker.data.terminology.Terminology

suspend fun observeChanges(activity: LeadsActivity) {
    Terminology.changes.collect(LeadsChangesCollector(activity))
}
