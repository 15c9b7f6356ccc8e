package com.obletor.callertracker.ui.leadcontext

import com.obletor.callertracker.data.remote.ApiV2Service
import com.obletor.callertracker.data.remote.LeadContextResponse
import retrofit2.Response

/** Requests the [LeadContextResponse] for this lead from the server. */
internal suspend fun LeadContextViewModel.fetchLeadContext(
    api: ApiV2Service,
): Response<LeadContextResponse> = api.leadContext(leadId)
