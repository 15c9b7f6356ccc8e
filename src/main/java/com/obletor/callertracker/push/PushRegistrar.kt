package com.obletor.callertracker.push

import android.content.Context

// SHELL(issue 14): only the surface other parts use; the registrar is written with its issue.
object PushRegistrar {
    fun tokenForLogin(context: Context): String? = null

    fun onSignedIn(context: Context) {}

    fun onSignedOut(context: Context) {}

    fun onNewToken(context: Context, token: String) {}
}
