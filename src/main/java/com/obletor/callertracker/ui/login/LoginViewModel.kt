package com.obletor.callertracker.ui.login

import android.app.Application
import android.content.Context
import android.os.Build
import android.util.Log
import androidx.annotation.StringRes
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.obletor.callertracker.R
import com.obletor.callertracker.alarm.FollowupAlarms
import com.obletor.callertracker.data.NumberPolicy
import com.obletor.callertracker.data.TokenStore
import com.obletor.callertracker.data.local.AppDatabase
import com.obletor.callertracker.data.remote.ApiClient
import com.obletor.callertracker.data.remote.ApiClientV2
import com.obletor.callertracker.data.remote.ApiResult
import com.obletor.callertracker.data.remote.InviteLoginRequest
import com.obletor.callertracker.data.remote.LoginRequest
import com.obletor.callertracker.data.remote.LoginResponse
import com.obletor.callertracker.data.remote.LoginV2Request
import com.obletor.callertracker.data.remote.LoginV2Response
import com.obletor.callertracker.data.sync.ConfigStore
import com.obletor.callertracker.data.wipe.Wipe
import com.obletor.callertracker.push.PushRegistrar
import com.obletor.callertracker.sync.SyncScheduler
import java.io.IOException
import kotlin.coroutines.cancellation.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Drives the sign-in screen through MVVM: validate the fields, call the remote login API off the main
 * thread, and — on success — persist the session to [TokenStore] and hand off to the sync pipeline.
 *
 * Logging rule: the token, password and the device id are never logged.
 */
class LoginViewModel(app: Application) : AndroidViewModel(app) {

    private val _state = MutableStateFlow(LoginUiState())
    val state: StateFlow<LoginUiState> = _state.asStateFlow()

    // Application context, so no activity context is retained.
    private val appContext: Context = app.applicationContext

    // The in-flight login or invite redemption; cancelled before a new one is launched.
    private var job: Job? = null

    /** Sign in via the v2 endpoint, falling back to v1 unless v2 rejected the credentials; then persist + hand off. */
    fun submit(rawUsername: String, rawPassword: String) {
        // Ignores a second submit while one is in flight, so taps cannot start parallel logins.
        if (_state.value.submitting) return

        val username = rawUsername.trim()
        val usernameError = if (username.isEmpty()) R.string.error_username_required else null
        val passwordError = if (rawPassword.isEmpty()) R.string.error_password_required else null
        if (usernameError != null || passwordError != null) {
            // Replaces the whole state, which also drops any earlier message.
            _state.value = LoginUiState(usernameError = usernameError, passwordError = passwordError)
            return
        }

        // Starts from a fresh state, so stale errors and the signedIn flag are cleared while
        // submitting.
        _state.value = LoginUiState(submitting = true)
        job?.cancel() // before re-launching, so a quick retry doesn't leave the old request running
        job = viewModelScope.launch {
            // v2 carries the push token and the device's details alongside the credentials.
            val v2 = ApiClientV2.call(appContext) { service ->
                service.login(
                    LoginV2Request(
                        username = username,
                        password = rawPassword,
                        fcmToken = PushRegistrar.tokenForLogin(appContext),
                        deviceModel = deviceModel(),
                        appVersion = "3.5.1",
                        osVersion = osVersion(),
                    ),
                )
            }
            // A v2 success never falls back to v1, even if persistV2 then reports an error.
            if (v2 is ApiResult.Success) {
                _state.value = persistV2(v2.data, username)
                return@launch
            }
            // A credential rejection (401) is definitive; only other outcomes fall through to v1.
            if (v2 is ApiResult.Unauthorized) {
                _state.value = LoginUiState(message = LoginMessage.Res(R.string.error_invalid_credentials))
                return@launch
            }
            // describe yields status codes or exception class names only, so this line carries no
            // credentials.
            Log.i("LoginViewModel", "v2 login did not succeed (${describe(v2)}); trying v1")
            val v1 = ApiClient.call(appContext) { service ->
                service.login(LoginRequest(username = username, password = rawPassword))
            }
            // A v1 401 is shown directly; only mixed failures go through moreInformative.
            val s = when (v1) {
                is ApiResult.Success -> persist(v1.data, username)
                is ApiResult.Unauthorized ->
                    LoginUiState(message = LoginMessage.Res(R.string.error_invalid_credentials))
                // Neither sign-in succeeded: surface the more informative of the two outcomes.
                else -> LoginUiState(message = moreInformative(v2, v1))
            }
            _state.value = s
        }
    }

    /**
     * From two non-success login outcomes, pick the one that gives the clearer error: a credentials
     * rejection outranks an HTTP error, which outranks a transport failure.
     */
    private fun moreInformative(a: ApiResult<*>, b: ApiResult<*>): LoginMessage {
        // Success ranks 0, so it never wins over a failure; callers pass two non-success outcomes.
        fun rank(r: ApiResult<*>) = when (r) {
            is ApiResult.Unauthorized -> 3
            is ApiResult.HttpError -> 2
            is ApiResult.NetworkError -> 1
            is ApiResult.Success -> 0
        }
        // Ties go to a, the v2 outcome, because b must rank strictly higher to win. Example: v2
        // HttpError (2) against v1 NetworkError (1) shows the v2 HTTP error; two NetworkErrors
        // show v2's.
        val chosen = if (rank(b) > rank(a)) b else a
        return when (chosen) {
            is ApiResult.Unauthorized -> LoginMessage.Res(R.string.error_invalid_credentials)
            is ApiResult.NetworkError -> LoginMessage.Res(R.string.error_network_login)
            else -> LoginMessage.FromApi(chosen)
        }
    }

    /** Log-safe summary of a login outcome — status codes and exception types only, never a body. */
    private fun describe(result: ApiResult<*>): String = when (result) {
        is ApiResult.Success -> "ok"
        is ApiResult.Unauthorized -> "401"
        is ApiResult.HttpError -> "http ${result.code}"
        is ApiResult.NetworkError -> result.cause.javaClass.simpleName
    }

    /** The device's model for the login request — manufacturer + model; null if both blank. */
    internal fun deviceModel(): String? = listOf(Build.MANUFACTURER, Build.MODEL)
        .mapNotNull { it?.trim()?.takeIf(String::isNotEmpty) }
        .joinToString(" ")
        .takeIf(String::isNotBlank)

    /** The Android version for the login request — `Android 14 (API 34)`. */
    internal fun osVersion(): String {
        // RELEASE may be null or blank. Example: "14" on API 34 gives "Android 14 (API 34)"; blank
        // gives "Android API 34".
        val release = Build.VERSION.RELEASE?.trim().orEmpty()
        return if (release.isEmpty()) "Android API ${Build.VERSION.SDK_INT}"
        else "Android ${release} (API ${Build.VERSION.SDK_INT})"
    }

    /** Persist a successful v2 login, then act on what the server returned: an armed wipe erases the
     *  device and reports a not-signed-in state; otherwise the number policy is stored and the login
     *  config is applied through [ConfigStore]. */
    private suspend fun persistV2(body: LoginV2Response, submittedUsername: String): LoginUiState {
        // A v2 response is reduced to the v1 shape so both paths share one session save. If that
        // save fails (blank token), the wipe and login config below are never applied.
        val persisted = persist(LoginResponse(body.ok, body.token, body.user, body.error), submittedUsername)
        if (!persisted.signedIn) return persisted
        val wipe = body.wipe
        if (wipe != null && wipe.isArmed) {
            Log.w("LoginViewModel", "login response armed a wipe: ${wipe.reason}")
            // The wipe runs after persist has already saved the session and armed sync. A missing
            // reason falls back to "deactivated".
            withContext(Dispatchers.IO) { Wipe.execute(appContext, wipe.reason ?: "deactivated") }
            return LoginUiState(
                message = LoginMessage.Vocab(
                    R.string.error_login_wiped, R.string.t_error_login_wiped, listOf("supervisor")
                ),
            )
        }
        withContext(Dispatchers.IO) {
            val tokens = TokenStore.get(appContext)
            // The policy is trimmed and lowercased before the check; any value
            // NumberPolicy.isMasked rejects, including null, is stored as null.
            tokens.numberPolicy = body.user?.numberPolicy?.trim()?.lowercase()?.takeIf(NumberPolicy::isMasked)
            ConfigStore.applyLoginConfig(appContext, body)
        }
        // Non-fatal: a push registration failure is only logged, the session stays.
        runCatching { PushRegistrar.onSignedIn(appContext) }
            .onFailure { Log.w("LoginViewModel", "post-login push registration failed: ${it.javaClass.simpleName}") }
        // This is persist's signed-in state; a push registration failure does not change it.
        return persisted
    }

    private suspend fun persist(body: LoginResponse, submittedUsername: String): LoginUiState {
        // A whitespace-only token counts as missing.
        val token = body.token?.trim().orEmpty()
        if (token.isEmpty()) {
            // ok=true with no token is a malformed response — don't strand a user as "signed in".
            // Log only the reason, never the body (which may carry the token).
            Log.w("LoginViewModel", "login returned ok=true without a token")
            return LoginUiState(message = LoginMessage.Res(R.string.error_login_malformed))
        }
        val user = body.user
        // The server's username wins; the submitted one is used only when it is null or blank.
        val username = user?.username?.takeIf(String::isNotBlank) ?: submittedUsername

        // A different user signing in on this device must not inherit the previous user's cached
        // data. Compare the incoming identity to what was cached last session, then save the new one.
        val sameUser = withContext(Dispatchers.IO) {
            val tokens = TokenStore.get(appContext)
            // Both previous values must be read before saveSession below overwrites them;
            // reordering would make every login look like the same user.
            val prevUserId = tokens.userId
            val prevUsername = tokens.username
            // With no user object the id is saved as 0L, and 0L never matches as a previous id.
            tokens.saveSession(token, user?.id ?: 0L, user?.name, username)
            // Same user if the cached server id matches, or the cached username matches the incoming
            // one (case-insensitive). With no prior identity at all, it counts as a switch.
            (prevUserId != 0L && user != null && prevUserId == user.id) ||
                (prevUsername != null && prevUsername.isNotBlank() &&
                    prevUsername.equals(username, ignoreCase = true))
        }
        // Only the numeric id is logged, 0 when the response had no user.
        Log.i("LoginViewModel", "signed in as user id ${user?.id ?: 0L}")

        if (!sameUser) {
            // Cancel pending follow-up alarms first, then clear the previous user's cached data.
            withContext(Dispatchers.IO + NonCancellable) {
                runCatching { FollowupAlarms.cancelAllPending(appContext) }
                    .onSuccess { Log.i("LoginViewModel", "user switch: cancelled $it follow-up alarms") }
                    .onFailure { Log.w("LoginViewModel", "user switch: alarm cancel failed: ${it.javaClass.simpleName}") }
                // One runCatching covers all nine deletes. The first that throws skips the rest,
                // and only that failure is logged.
                runCatching {
                    val db = AppDatabase.get(appContext)
                    db.followupDao().deleteAll()
                    db.attemptHistoryDao().deleteAll()
                    db.notificationDao().deleteAll()
                    db.queueDao().deleteAll()
                    db.activityDao().deleteAll()
                    db.campaignDao().deleteAll()
                    db.noteTemplateDao().deleteAll()
                    db.leadDao().deleteAll()
                    db.syncStateDao().deleteAll()
                }.onFailure {
                    // Never crash sign-in over a failed cache clear.
                    Log.w("LoginViewModel", "user switch: could not clear caches: ${it.javaClass.simpleName}")
                }
            }
        }

        // Arm sync only after the new identity is committed.
        runCatching { SyncScheduler.onSignedIn(appContext) }
            .onFailure { Log.w("LoginViewModel", "post-login sync arming failed: ${it.javaClass.simpleName}") }
        // Reached even if sync arming failed; that failure does not undo the sign-in.
        return LoginUiState(signedIn = true)
    }

    /**
     * Redeem an install invite token instead of signing in with credentials. On success the returned
     * [LoginV2Response] is persisted like a v2 login. A dead token ([ApiResult.Unauthorized]) maps to a
     * single generic "already used" message.
     */
    fun redeemInvite(rawToken: String) {
        // Same in-flight guard as submit, shared across both sign-in paths.
        if (_state.value.submitting) return
        val token = rawToken.trim()
        if (token.isEmpty()) {
            _state.value = LoginUiState(
                message = LoginMessage.Vocab(R.string.error_invite_invalid, R.string.t_error_invite_invalid, listOf("supervisor")),
            )
            return
        }
        // inviting marks that the in-flight request is an invite redemption, not a credential
        // login.
        _state.value = LoginUiState(submitting = true, inviteInProgress = true)
        job?.cancel() // before re-launching, so a quick retry doesn't leave the old exchange running
        job = viewModelScope.launch {
            when (val result = inviteLogin(token)) {
                is ApiResult.Success -> {
                    var s = persistV2(
                        result.data,
                        submittedUsername = result.data.user?.username?.takeIf(String::isNotBlank)
                            ?: result.data.user?.name?.takeIf(String::isNotBlank).orEmpty(),
                    )
                    // Wiped or malformed outcomes pass through unchanged; only a real sign-in is
                    // marked as coming from an invite.
                    if (s.signedIn) {
                        Log.i("LoginViewModel", "signed in via invite")
                        s = s.copy(viaInvite = true)
                    }
                    _state.value = s
                }
                is ApiResult.Unauthorized ->
                    _state.value = LoginUiState(
                        message = LoginMessage.Vocab(R.string.error_invite_used, R.string.t_error_invite_used, listOf("supervisor")),
                    )
                is ApiResult.NetworkError ->
                    _state.value = LoginUiState(message = LoginMessage.Res(R.string.error_network_login))
                is ApiResult.HttpError ->
                    _state.value = LoginUiState(message = LoginMessage.FromApi(result))
            }
        }
    }

    /**
     * POST the invite token with this device's details. 401 maps to [ApiResult.Unauthorized], a 2xx
     * with ok=true to [ApiResult.Success], any other response to [ApiResult.HttpError], and a thrown
     * failure to [ApiResult.NetworkError].
     */
    private suspend fun inviteLogin(token: String): ApiResult<LoginV2Response> = withContext(Dispatchers.IO) {
        try {
            val service = ApiClientV2.service(appContext)
            val response = service.inviteLogin(
                InviteLoginRequest(
                    inviteToken = token,
                    deviceId = com.obletor.callertracker.data.DeviceId.get(appContext),
                    deviceModel = deviceModel(),
                    appVersion = "3.5.1",
                    fcmToken = PushRegistrar.tokenForLogin(appContext),
                ),
            )
            val body = response.body()
            when {
                // 401 is checked before isSuccessful so a dead token is never reported as an HTTP
                // error.
                response.code() == 401 -> ApiResult.Unauthorized // dead token — definitive, generic to the user
                response.isSuccessful && body != null && body.ok -> ApiResult.Success(body)
                // A 2xx with ok=false carries the server's error text through as an HttpError.
                response.isSuccessful && body != null -> ApiResult.HttpError(response.code(), body.error)
                else -> ApiResult.HttpError(response.code(), null)
            }
        } catch (e: IOException) {
            Log.w("LoginViewModel", "invite login unreachable: ${e.javaClass.simpleName}")
            ApiResult.NetworkError(e)
        } catch (e: CancellationException) {
            throw e
        } catch (t: Throwable) {
            // Any other failure is logged and reported as a NetworkError rather than crashing.
            Log.w("LoginViewModel", "invite login failed: ${t.javaClass.simpleName}: ${t.message}")
            // Non-IO failures are folded into NetworkError, so the user sees the network message.
            ApiResult.NetworkError(t)
        }
    }

    /** Surface a non-field message (a login failure or a locally raised prompt), unless a submit is in flight. */
    fun showMessage(@StringRes messageRes: Int) {
        // Messages are dropped while submitting so they cannot overwrite the in-flight state.
        if (_state.value.submitting) return
        _state.update { it.copy(message = LoginMessage.Res(messageRes)) }
    }

    /**
     * Raise a non-field message carried explicitly as a [LoginMessage] — the screen's entry point for
     * messages it builds itself. Unless a submit is in flight.
     */
    fun showMessage(message: LoginMessage) {
        if (_state.value.submitting) return
        _state.update { it.copy(message = message) }
    }

    /** Clear the field errors and the message once the user edits the input, unless a submit is in flight. */
    fun onInputChanged() {
        val s = _state.value
        // Nothing to clear means no new state is emitted; during a submit the state is left alone.
        if (s.submitting || (s.usernameError == null && s.passwordError == null && s.message == null)) return
        _state.value = s.copy(usernameError = null, passwordError = null, message = null)
    }

    /** Clear the "signed in" flag once the screen has consumed the navigation event. */
    fun onSignedInHandled() = _state.update { if (it.signedIn) it.copy(signedIn = false) else it }

    override fun onCleared() {
        super.onCleared()
        job = null
    }

    private companion object {
        const val TAG = "LoginViewModel"
    }
}
