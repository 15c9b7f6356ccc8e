package com.obletor.callertracker.sync

import android.content.Context

// SHELL(issue 12): only the surface other parts use; the uploader is written with its issue.
object EventsUploader {
    suspend fun upload(context: Context): SyncOutcome = SyncOutcome.OK
}
