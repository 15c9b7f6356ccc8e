/*
 * Common ok flag and error message that ApiClientV2 checks on responses.
 */
package com.obletor.callertracker.data.remote

interface ApiEnvelope {
    val ok: Boolean
    val error: String?
}
