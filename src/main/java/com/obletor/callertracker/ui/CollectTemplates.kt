/*
 * Streams the note templates for a disposition and the lead's campaign into the activity; if the
 * flow fails, an empty list is bound instead.
 */
package com.obletor.callertracker.ui

import kotlinx.coroutines.flow.catch

internal suspend fun collectTemplates(activity: DispositionActivity, disposition: String) {
    activity.db.noteTemplateDao()
        .observeFor(disposition, activity.leadCampaignId)
        .catch { e -> reloadTemplatesOnError(activity, this, e) }
        .collect(TemplateCollector(activity))
}
