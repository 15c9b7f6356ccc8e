/*
 * Handles a placed call in order. It stores an AwaitedCall in the session and persists the
 * session. It then marks the state as awaiting an outcome, logs the placement, and starts watching
 * for the outcome.
 */
package com.obletor.callertracker.ui.calling

import com.obletor.callertracker.call.CallResult
import kotlinx.coroutines.flow.update

/** Records a placed call from [CallingModeViewModel.onCallResult], then waits for its outcome. */
internal class OnCallResultCoroutine(
    private val result: CallResult,
    private val model: CallingModeViewModel,
) {
    suspend operator fun invoke() {
        // The cast throws ClassCastException for any other CallResult, so this may only run for
        // Placed results.
        val placed = result as CallResult.Placed
        val await =
            AwaitedCall(
                leadId = placed.leadId,
                startedAt = placed.startedAt,
                pendingCallId = placed.pendingCallId,
            )
        model.session = model.session.copy(await = await)
        model.persist()
        model._state.update { it.copy(awaitingOutcome = true) }
        model.logActivity(
            "call_placed",
            placed.leadId,
            mapOf(
                "pending_call_id" to placed.pendingCallId,
                "monitor_started" to placed.monitorStarted,
                "reused_breadcrumb" to placed.reusedBreadcrumb,
            ),
        )
        model.watchOutcome(await)
    }
}
