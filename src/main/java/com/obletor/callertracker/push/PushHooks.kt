package com.obletor.callertracker.push

import android.content.Context

import com.obletor.callertracker.data.wipe.Wipe
import com.obletor.callertracker.sync.SyncScheduler

/**
 * Action hooks the push handler calls. Replaceable slots so the push layer doesn't have to import
 * UI or domain code directly.
 */
object PushHooks {

    /** Silent push: run an expedited sync. */
    @Volatile
    var onSyncNow: (Context) -> Unit = { ctx -> SyncScheduler.syncNowExpedited(ctx) }

    /** Remote wipe push: run the local wipe with reason "push". */
    @Volatile
    var onWipe: suspend (Context) -> Unit = { ctx -> Wipe.execute(ctx, "push") }

    // Push message type identifiers.
    @Suppress("unused")
    const val TYPE_SYNC_NOW = "sync_now"
    /**
     * These identifiers pair with the onSyncNow and onWipe slots above.
     */
    @Suppress("unused")
    const val TYPE_WIPE = "wipe"
}
