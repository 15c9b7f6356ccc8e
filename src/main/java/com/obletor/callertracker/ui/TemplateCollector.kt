/*
 * Adapts the template flow to the activity by forwarding each emitted list to bindTemplates.
 */
package com.obletor.callertracker.ui

import com.obletor.callertracker.data.local.NoteTemplateEntity
import kotlinx.coroutines.flow.FlowCollector

internal class TemplateCollector(
    private val activity: DispositionActivity
) : FlowCollector<List<NoteTemplateEntity>> {
    /**
     * Each emission is passed straight through, empty lists included, with no filtering here.
     */
    override suspend fun emit(value: List<NoteTemplateEntity>) {
        activity.bindTemplates(value)
    }
}
