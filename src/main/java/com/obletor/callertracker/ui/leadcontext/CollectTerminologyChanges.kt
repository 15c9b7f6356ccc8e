/*
 * Collects app-wide terminology changes, and each change re-renders the last state with updated
 * labels.
 */
package com.obletor.callertracker.ui.leadcontext

import com.obletor.callertracker.data.terminology.Terminology

internal suspend fun collectTerminologyChanges(activity: LeadContextActivity) {
        Terminology.changes.collect(TerminologyChangesCollector(activity))
    }
