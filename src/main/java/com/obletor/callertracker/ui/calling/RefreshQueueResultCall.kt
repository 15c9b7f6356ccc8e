/*
 * Calls the service's queue endpoint and returns the raw Retrofit Response, with no check of its
 * status or body.
 */
package com.obletor.callertracker.ui.calling

import com.obletor.callertracker.data.remote.ApiV2Service
import com.obletor.callertracker.data.remote.QueueResponse
import retrofit2.Response

/** The queue-endpoint call. */
internal class RefreshQueueResultCall {
    suspend operator fun invoke(service: ApiV2Service): Response<QueueResponse> = service.queue()
}
