/*
 * Sends v1 requests and sorts each reply into an ApiResult. call hands the caller's block one
 * process-wide ApiService, which is built lazily under a lock and dropped by reset. An interceptor
 * adds the Authorization header to each request from TokenStore. A 401 clears the token store and
 * signals the session before any other check, and a thrown error becomes NetworkError, except
 * cancellation.
 */
package com.obletor.callertracker.data.remote

import android.content.Context
import android.util.Log
import com.obletor.callertracker.data.TokenStore
import kotlin.coroutines.cancellation.CancellationException
import okhttp3.Interceptor
import okhttp3.OkHttpClient
import retrofit2.Response
import retrofit2.Retrofit
import retrofit2.converter.moshi.MoshiConverterFactory

/**
 * The v1 counterpart of [ApiClientV2]: one lazily built [ApiService] for the process, sending the
 * auth header when a token exists. Results follow the same 401 / ok / error rules.
 */
object ApiClient {

    private const val TAG = "ApiClient"

    @Volatile private var service: ApiService? = null

    /**
     * Checked again inside the lock, so two first calls racing still build only one service.
     */
    private fun service(app: Context): ApiService = service ?: synchronized(this) {
        service ?: build(app).also { service = it }
    }

    private fun build(app: Context): ApiService {
        val tokens = TokenStore.get(app)
        // The header is looked up on each request, not at build time, so a token stored or cleared
        // later takes effect without a rebuild.
        val authHeader = Interceptor { chain ->
            val auth = tokens.authHeaderOrNull()
            chain.proceed(
                if (auth == null) chain.request()
                else chain.request().newBuilder().header("Authorization", auth).build()
            )
        }
        return Retrofit.Builder()
            .baseUrl(System.getProperty("callertracker.api.v1.url", "https://calls.leadtracker.example/api/"))
            .client(OkHttpClient.Builder().addInterceptor(authHeader).build())
            .addConverterFactory(MoshiConverterFactory.create(ApiClientV2.moshi))
            .build()
            .create(ApiService::class.java)
    }

    /** Drops the built service, so the next call builds it again (as [ApiClientV2.reset]). */
    fun reset() { synchronized(this) { service = null } }

    suspend fun <T : ApiEnvelope> call(
        context: Context,
        block: suspend (ApiService) -> Response<T>
    ): ApiResult<T> {
        val app = context.applicationContext
        return try {
            val response = block(service(app))
            val body = response.body()
            when {
                // Checked first, so a 401 response never reaches the error-body parsing below.
                response.code() == 401 -> {
                    TokenStore.get(app).clear()
                    SessionEvents.notifyUnauthorized()
                    ApiResult.Unauthorized
                }
                response.isSuccessful && body != null && body.ok -> ApiResult.Success(body)
                // A 2xx whose body is missing or has ok false, e.g. 200 with ok false, becomes
                // HttpError(200, body.error).
                response.isSuccessful -> ApiResult.HttpError(response.code(), body?.error)
                else -> ApiResult.HttpError(response.code(), runCatching {
                    // An unreadable or non-JSON error body gives a null message instead of failing
                    // the call; e.g. 500 with {"error":"x"} gives HttpError(500, "x").
                    response.errorBody()?.string()?.let {
                        ApiClientV2.moshi.adapter(ErrorResponse::class.java).lenient().fromJson(it)
                    }?.error
                }.getOrNull())
            }
        } catch (e: CancellationException) {
            // Rethrown so that coroutine cancellation is not turned into a NetworkError.
            throw e
        } catch (t: Throwable) {
            Log.w(TAG, "call failed: ${t.javaClass.simpleName}: ${t.message}")
            ApiResult.NetworkError(t)
        }
    }
}
