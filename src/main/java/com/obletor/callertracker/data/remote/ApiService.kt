package com.obletor.callertracker.data.remote

import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.POST

/**
 * Retrofit interface for the caller-tracker API endpoints.
 *
 * Every call returns a [Response], so non-2xx statuses are not thrown by
 * Retrofit; the status and body are left to the caller.
 */
interface ApiService {

    // ─── Auth ───────────────────────────────────────────────────────────────

    /** POST login.php */
    @POST("login.php")
    suspend fun login(@Body body: LoginRequest): Response<LoginResponse>

    // ─── Leads ──────────────────────────────────────────────────────────────

    /** GET leads.php */
    @GET("leads.php")
    suspend fun leads(): Response<LeadsResponse>

    // ─── Attempts ───────────────────────────────────────────────────────────

    /** POST attempts.php */
    @POST("attempts.php")
    suspend fun uploadAttempts(@Body body: AttemptsRequest): Response<AttemptsResponse>

    // ─── Ping ───────────────────────────────────────────────────────────────

    /** GET ping.php */
    @GET("ping.php")
    suspend fun ping(): Response<PingResponse>
}
