package com.obletor.callertracker.data.remote

import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Query

/**
 * Retrofit interface for the second endpoint set.
 *
 * Every call returns a [Response], so non-2xx statuses are not thrown by
 * Retrofit; the status and body are left to the caller.
 *
 * Endpoint set:
 *   POST login.php                         → login
 *   POST invite_login.php                  → inviteLogin
 *   POST heartbeat.php                     → heartbeat
 *   GET  queue.php                         → queue
 *   GET  lead_context.php?id=LEAD          → leadContext
 *   POST lock.php                          → lock
 *   POST followup_snooze.php               → followupSnooze
 *   POST activity.php                      → activity
 *   GET  sync.php?since=SINCE              → sync
 *   POST events.php                        → events
 *   POST attempts.php                      → uploadAttempts
 *   POST notifications_read.php            → notificationsRead
 */
interface ApiV2Service {

    // ─── Health + Auth ──────────────────────────────────────────────────────

    /** POST login.php */
    @POST("login.php")
    suspend fun login(@Body body: LoginV2Request): Response<LoginV2Response>

    /** POST invite_login.php; answers with the same [LoginV2Response] as [login]. */
    @POST("invite_login.php")
    suspend fun inviteLogin(@Body body: InviteLoginRequest): Response<LoginV2Response>

    /** POST heartbeat.php */
    @POST("heartbeat.php")
    suspend fun heartbeat(@Body body: HeartbeatRequest): Response<HeartbeatResponse>

    // ─── Lead queue + lock ──────────────────────────────────────────────────

    /** GET queue.php */
    @GET("queue.php")
    suspend fun queue(): Response<QueueResponse>

    /** GET lead_context.php?id=LEAD_ID */
    @GET("lead_context.php")
    suspend fun leadContext(@Query("id") leadId: Long): Response<LeadContextResponse>

    /** POST lock.php */
    @POST("lock.php")
    suspend fun lock(@Body body: LockRequest): Response<LockResponse>

    // ─── Follow-up ──────────────────────────────────────────────────────────

    /** POST followup_snooze.php */
    @POST("followup_snooze.php")
    suspend fun followupSnooze(@Body body: FollowupSnoozeRequest): Response<FollowupSnoozeResponse>

    // ─── Activity ───────────────────────────────────────────────────────────

    /** POST activity.php */
    @POST("activity.php")
    suspend fun activity(@Body body: ActivityRequest): Response<ActivityResponse>

    // ─── Delta sync ─────────────────────────────────────────────────────────

    /** GET sync.php?since=SINCE */
    @GET("sync.php")
    suspend fun sync(@Query("since") since: String?): Response<SyncResponse>

    // ─── Events ─────────────────────────────────────────────────────────────

    /** POST events.php */
    @POST("events.php")
    suspend fun events(@Body body: EventsRequest): Response<EventsResponse>

    // ─── Call attempts upload ───────────────────────────────────────────────

    /** POST attempts.php, same path as [ApiService.uploadAttempts] with its own DTOs. */
    @POST("attempts.php")
    suspend fun uploadAttempts(@Body body: AttemptsV2Request): Response<AttemptsV2Response>

    // ─── Notifications ──────────────────────────────────────────────────────

    /** POST notifications_read.php */
    @POST("notifications_read.php")
    suspend fun notificationsRead(
        @Body body: NotificationsReadRequest,
    ): Response<NotificationsReadResponse>
}
