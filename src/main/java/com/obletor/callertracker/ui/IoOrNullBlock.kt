/*
 * Runs a suspending block on the IO dispatcher and hands back its value or null.
 */
package com.obletor.callertracker.ui

import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// Cancellation propagates; any other failure yields null.
internal suspend fun <T> ioOrNull(block: suspend () -> T): T? = withContext(Dispatchers.IO) {
    try {
        block()
    } catch (ce: CancellationException) {
        // Rethrown so a cancelled caller stops rather than carrying on with null.
        throw ce
    } catch (t: Throwable) {
        null
    }
}
