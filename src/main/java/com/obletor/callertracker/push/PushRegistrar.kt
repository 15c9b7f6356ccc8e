package com.obletor.callertracker.push

import android.content.Context

/**
 * Keeps this phone's FCM token registered with the backend for the signed-in user.
 *
 * The token goes along with the sign-in request ([tokenForLogin]); after the sign-in, and on every
 * new token FCM hands out, [PushRegistrationWorker] sends it with the device's heartbeat.
 * Signing out forgets the registration record only: the token stays, so a `wipe` push still
 * reaches a signed-out phone and the next sign-in registers it again.
 */
object PushRegistrar {

    /** The token to send with a sign-in: the last one FCM handed out, else a fresh fetch (or null). */
    suspend fun tokenForLogin(context: Context): String? =
        Fcm.cachedToken(context) ?: Fcm.fetchToken(context)

    /** A user signed in: register the token for them. */
    fun onSignedIn(context: Context) {
        PushRegistrationWorker.enqueue(context)
    }

    /** The user signed out (or the phone was wiped): the next sign-in registers afresh. */
    fun onSignedOut(context: Context) {
        Fcm.clearRegistration(context)
    }

    /** FCM issued a new token: keep it and register it (the worker skips when nobody is signed in). */
    fun onNewToken(context: Context, token: String) {
        Fcm.cacheToken(context, token)
        PushRegistrationWorker.enqueue(context)
    }
}
