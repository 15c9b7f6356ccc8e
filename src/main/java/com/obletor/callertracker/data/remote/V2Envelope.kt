/*
 * Adds a nullable config version and server time to ApiEnvelope.
 */
package com.obletor.callertracker.data.remote

interface V2Envelope : ApiEnvelope {
    val configVersion: Int?
    val serverTime: String?
}
