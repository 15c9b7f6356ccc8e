/*
 * Wraps a lead flow so that collecting it yields campaign ids. Each collect runs its own upstream
 * collection through BindLeadCampaignIdCollector.
 */
package com.obletor.callertracker.ui.calling

import com.obletor.callertracker.data.local.LeadEntity
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class BindLeadCampaignIdFlow(
    private val flow: Flow<LeadEntity?>,
) : Flow<Long?> {
    override suspend fun collect(collector: FlowCollector<Long?>) {
        flow.collect(BindLeadCampaignIdCollector(collector))
    }
}
