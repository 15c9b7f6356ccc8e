/*
 * Handles a failed template flow by binding an empty list, so the error is absorbed and the screen
 * shows no templates.
 */
package com.obletor.callertracker.ui

import com.obletor.callertracker.data.local.NoteTemplateEntity
import kotlinx.coroutines.flow.FlowCollector

internal suspend fun reloadTemplatesOnError(
    activity: DispositionActivity,
    collector: FlowCollector<List<NoteTemplateEntity>>,
    e: Throwable
) {
        activity.bindTemplates(emptyList())
    }
