package com.obletor.callertracker.data.remote

import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asSharedFlow

/**
 * App-wide session signals that any screen can react to: [unauthorized] and [wiped] (carrying a reason string).
 */
object SessionEvents {
  /**
   * Replay is 0, so an event emitted with no collector is lost. The buffer holds one event for a
   * slow collector.
   */
  private val _unauthorized = MutableSharedFlow<Unit>(extraBufferCapacity = 1)
  val unauthorized: SharedFlow<Unit> = _unauthorized.asSharedFlow()

  private val _wiped = MutableSharedFlow<String>(extraBufferCapacity = 1)
  val wiped: SharedFlow<String> = _wiped.asSharedFlow()

  /**
   * extraBufferCapacity=1 + tryEmit means this NEVER blocks the calling thread.
   */
  fun notifyUnauthorized() {
    // The result of tryEmit is ignored, so an emit that finds the buffer full is dropped.
    _unauthorized.tryEmit(Unit)
  }

  /** Emits the reason a session was wiped. */
  fun notifyWiped(reason: String) {
    _wiped.tryEmit(reason)
  }
}
