/*
 * Builds and caches one Retrofit service whose OkHttp client adds the current auth header, a JSON
 * accept header and app version headers to each request. It also wraps calls so callers get an
 * ApiResult or LockOutcome instead of raw responses. call serves any enveloped endpoint. lock
 * serves the lock endpoint, where a 409 or a refusal inside a 2xx body becomes Conflict or Failed.
 * A 401 on either path clears the token store and raises a session event, and reset drops the
 * cached service.
 */
package com.obletor.callertracker.data.remote

import android.content.Context
import android.util.Log
import com.obletor.callertracker.data.AppUpdateNotice
import com.obletor.callertracker.data.TokenStore
import com.squareup.moshi.Moshi
import java.io.IOException
import java.util.concurrent.TimeUnit
import kotlin.coroutines.cancellation.CancellationException
import okhttp3.Interceptor
import okhttp3.OkHttpClient
import retrofit2.Response
import retrofit2.Retrofit
import retrofit2.converter.moshi.MoshiConverterFactory

object ApiClientV2 {

    private const val TAG = "ApiClientV2"

    /**
     * On a non-2xx response, this status makes call record an app update notice with any message
     * and download link from the error body.
     */
    const val HTTP_UPGRADE_REQUIRED = 426

    const val HEADER_VERSION_CODE = "X-App-Version-Code"

    private const val READ_TIMEOUT_SEC = 60L

    /**
     * Shared by the Retrofit converter and the hand-parsing of error bodies, so both read JSON the
     * same way.
     */
    val moshi: Moshi by lazy { Moshi.Builder().add(CallableAdapter).build() }

    /**
     * Written only inside synchronized(this) and volatile, so the unlocked first read in service
     * sees a fully built instance.
     */
    @Volatile private var service: ApiV2Service? = null

    /** The server the app talks to (the settings screen shows it). */
    val baseUrl: String get() = System.getProperty("callertracker.api.v2.url", "https://calls.leadtracker.example/api/v2/")

    @JvmStatic
    fun service(context: Context): ApiV2Service {
        // Double-checked locking: the fast path skips the lock once built, and the second read
        // inside it stops two threads that both saw null from each building a client.
        val cached = service
        if (cached != null) return cached
        synchronized(this) {
            val again = service
            if (again != null) return again
            val built = build(context.applicationContext)
            service = built
            return built
        }
    }

    private fun build(app: Context): ApiV2Service {
        val tokens = TokenStore.get(app)
        // Asks the token store on every request, so a login or logout takes effect without
        // rebuilding the client; with no token the request goes out without Authorization.
        val authHeader = Interceptor { chain ->
            val auth = tokens.authHeaderOrNull()
            val session = if (auth == null) chain.request()
                          else chain.request().newBuilder().header("Authorization", auth).build()
            val out = session.newBuilder()
                .header("Accept", "application/json")
                .header(HEADER_VERSION_CODE, "12")
                .header("X-App-Version", "3.5.1")
                .build()
            chain.proceed(out)
        }

        // Connect, read and write limits apply per step, while callTimeout caps the whole call,
        // retries on connection failure included, at 120 seconds.
        val builder = OkHttpClient.Builder()
            .addInterceptor(authHeader)
            .connectTimeout(15, TimeUnit.SECONDS)
            .readTimeout(READ_TIMEOUT_SEC, TimeUnit.SECONDS)
            .writeTimeout(30, TimeUnit.SECONDS)
            .callTimeout(120, TimeUnit.SECONDS)
            .retryOnConnectionFailure(true)

        // baseUrl is read only here, so a changed value applies only after reset.
        return Retrofit.Builder()
            .baseUrl(baseUrl)
            .client(builder.build())
            .addConverterFactory(MoshiConverterFactory.create(moshi))
            .build()
            .create(ApiV2Service::class.java)
    }

    // ===== Generic call helper =====

    const val UPLOAD_BATCH_SIZE = 50

    /**
     * The when order matters: 401 is checked before success, and a 2xx body with ok false still
     * becomes an HttpError carrying the envelope's error.
     */
    suspend fun <T : V2Envelope> call(
        context: Context,
        block: suspend (ApiV2Service) -> Response<T>
    ): ApiResult<T> {
        val app = context.applicationContext
        return try {
            val response = block(service(app))
            when {
                response.code() == 401 -> {
                    TokenStore.get(app).clear()
                    SessionEvents.notifyUnauthorized()
                    ApiResult.Unauthorized
                }
                response.isSuccessful && response.body() != null && response.body()!!.ok -> {
                    // Any fully successful call clears a previously recorded update notice.
                    AppUpdateNotice.clear(app)
                    ApiResult.Success(response.body()!!)
                }
                response.isSuccessful && response.body() != null ->
                    ApiResult.HttpError(response.code(), response.body()!!.error)
                response.isSuccessful ->
                    ApiResult.HttpError(response.code(), null)
                else -> {
                    // An OkHttp error body can be read only once, so it is parsed a single time
                    // and reused for the update check and the message.
                    val errBody = errorBodyOf(response)
                    // For example, a 400 whose body has updateRequired true records the notice,
                    // and so does a 426 with an unreadable body, with null message and link.
                    if (response.code() == HTTP_UPGRADE_REQUIRED || errBody?.updateRequired == true) {
                        AppUpdateNotice.record(app, errBody?.error, errBody?.downloadUrl)
                    }
                    ApiResult.HttpError(response.code(), errBody?.error)
                }
            }
        } catch (e: IOException) {
            Log.w(TAG, "network failure: ${e.javaClass.simpleName}: ${e.message}")
            ApiResult.NetworkError(e)
        } catch (e: CancellationException) {
            throw e
        } catch (t: Throwable) {
            Log.w(TAG, "call failed: ${t.javaClass.simpleName}: ${t.message}")
            ApiResult.NetworkError(t)
        }
    }

    // ===== Lock helper (409-tolerant caller wrapper) =====

    suspend fun lock(context: Context, req: LockRequest): LockOutcome {
        val app = context.applicationContext
        return try {
            val response = service(app).lock(req)
            when {
                response.code() == 401 -> {
                    TokenStore.get(app).clear()
                    SessionEvents.notifyUnauthorized()
                    LockOutcome.Failed(ApiResult.Unauthorized)
                }
                // The 409 lock envelope arrives in the error body. Holder name and message are
                // kept only when not blank, and every field is null if the body can't be parsed.
                response.code() == 409 -> {
                    val parsed = parseLockBody(response)
                    LockOutcome.Conflict(
                        holderName  = parsed?.lockedBy?.name?.takeIf { it.isNotBlank() },
                        holderId    = parsed?.lockedBy?.id,
                        lockedUntil = parsed?.lockedUntil,
                        message     = parsed?.error?.takeIf { it.isNotBlank() },
                        body        = parsed
                    )
                }
                response.isSuccessful && response.body() != null && response.body()!!.ok ->
                    verdictOf(req, response.body()!!, response.code())
                response.isSuccessful && response.body() != null ->
                    LockOutcome.Failed(ApiResult.HttpError(response.code(), response.body()!!.error))
                response.isSuccessful ->
                    LockOutcome.Failed(ApiResult.HttpError(response.code(), null))
                else -> {
                    val message = errorMessageOf(response)
                    LockOutcome.Failed(ApiResult.HttpError(response.code(), message))
                }
            }
        } catch (e: IOException) {
            Log.i(TAG, "lock unreachable: ${e.javaClass.simpleName}")
            LockOutcome.Failed(ApiResult.NetworkError(e))
        } catch (e: CancellationException) {
            throw e
        } catch (t: Throwable) {
            Log.w(TAG, "lock failed: ${t.javaClass.simpleName}: ${t.message}")
            LockOutcome.Failed(ApiResult.NetworkError(t))
        }
    }

    /**
     * Work out what a 2xx `ok:true` lock envelope actually means for this call.
     *
     * The server can report per-lead refusals inside a successful response. A single-lead call
     * acquires exactly when its uuid is in `accepted`; without a uuid, the call acquires when
     * something was accepted and nothing was rejected.
     */
    private fun verdictOf(req: LockRequest, body: LockResponse, code: Int): LockOutcome {
        val uuid = req.uuid?.takeIf { it.isNotBlank() }
        val accepted = body.accepted ?: emptyList()
        val rejected = body.rejected ?: emptyList()

        // Examples: uuid a with accepted [a] is held; no uuid with accepted [x] and rejected [] is
        // held; no uuid with accepted [x] and rejected [y] is not.
        val held = if (uuid != null) {
            uuid in accepted
        } else {
            accepted.isNotEmpty() && rejected.isEmpty()
        }
        if (held) return LockOutcome.Acquired(body)

        // Prefers the rejection for this uuid, else the only rejection; several non-matching
        // rejections leave refusal null.
        val refusal = if (uuid != null) rejected.firstOrNull { it.uuid == uuid } ?: rejected.singleOrNull()
                      else rejected.singleOrNull()

        // Another caller holds the lead; the holder is not named here.
        if (refusal?.reason == "locked") {
            Log.i(TAG, "lock refused for lead ${req.leadId}: held by another caller")
            return LockOutcome.Conflict(
                holderName  = null,
                holderId    = null,
                lockedUntil = body.lockedUntil,
                message     = body.error?.takeIf { it.isNotBlank() },
                body        = body
            )
        }

        Log.w(TAG, "lock refused for lead ${req.leadId}: ${refusal?.reason ?: "no verdict"}")
        // code is the response's 2xx status, so callers get an HttpError with a success code and
        // the refusal reason or null.
        return LockOutcome.Failed(ApiResult.HttpError(code, refusal?.reason))
    }

    private fun parseLockBody(response: Response<LockResponse>): LockResponse? = try {
        response.errorBody()?.string()?.let { text ->
            if (text.isBlank()) null
            else moshi.adapter(LockResponse::class.java).lenient().fromJson(text)
        }
    } catch (t: Throwable) {
        Log.w(TAG, "409 body unparseable: ${t.javaClass.simpleName}")
        null
    }

    private fun errorMessageOf(response: Response<*>): String? = errorBodyOf(response)?.error

    /**
     * Blank bodies and parse errors both give null, and lenient parsing accepts loosely formed
     * JSON.
     */
    private fun errorBodyOf(response: Response<*>): ErrorResponse? = try {
        response.errorBody()?.string()?.let { text ->
            if (text.isBlank()) null
            else moshi.adapter(ErrorResponse::class.java).lenient().fromJson(text)
        }
    } catch (_: Throwable) { null }

    /**
     * Clears the cache under the same lock, so the next service call builds a fresh client with
     * the current base URL.
     */
    @JvmStatic
    fun reset() { synchronized(this) { service = null } }
}
