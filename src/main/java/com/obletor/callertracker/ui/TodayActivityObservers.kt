/*
 * Starts the Today screen's observers, each in its own coroutine in the caller's scope, so a
 * collection that suspends in one task does not hold up the others. Tasks 1, 9, 10 and 12 build an
 * observer object around the activity and run it, and the rest call an extension function on the
 * activity. Cancelling the scope cancels every task together.
 */
package com.obletor.callertracker.ui

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** One `launch` per task: `launch { observeTaskN(activity) }`. */
@JvmSynthetic
internal fun CoroutineScope.launchObservers(activity: TodayActivity) {
    // Launch order only sets start order. A task that throws fails through the scope's normal
    // coroutine rules, so its siblings may be cancelled too.
    launch { observeTask1(activity) }
    launch { observeTask2(activity) }
    launch { observeTask3(activity) }
    launch { observeTask4(activity) }
    launch { observeTask5(activity) }
    launch { observeTask6(activity) }
    launch { observeTask7(activity) }
    launch { observeTask8(activity) }
    launch { observeTask9(activity) }
    launch { observeTask10(activity) }
    launch { observeTask11(activity) }
    launch { observeTask12(activity) }
    launch { observeTask13(activity) }
    launch { observeTask14(activity) }
    launch { observeTask15(activity) }
    launch { observeTask16(activity) }
    launch { observeTask17(activity) }
}

// The tasks launchObservers starts: every view model flow the screen shows, and the terminology.
internal suspend fun observeTask1(activity: TodayActivity) { CallsTodayObserver(activity).run() }
/**
 * Each of these only forwards to the matching activity extension. Renaming that extension means
 * updating its wrapper here.
 */
internal suspend fun observeTask2(activity: TodayActivity) { activity.observeDailyTarget() }
internal suspend fun observeTask3(activity: TodayActivity) { activity.observeTalkSecondsToday() }
internal suspend fun observeTask4(activity: TodayActivity) { activity.observeTalkTargetMin() }
internal suspend fun observeTask5(activity: TodayActivity) { activity.observeConnectedToday() }
internal suspend fun observeTask6(activity: TodayActivity) { activity.observeDueTodayCount() }
internal suspend fun observeTask7(activity: TodayActivity) { activity.observeOverdueCount() }
internal suspend fun observeTask8(activity: TodayActivity) { activity.observeUnsyncedCount() }
internal suspend fun observeTask9(activity: TodayActivity) { UnreadNotificationsObserver(activity).run() }
internal suspend fun observeTask10(activity: TodayActivity) { CallableQueueObserver(activity).run() }
internal suspend fun observeTask11(activity: TodayActivity) { activity.observeSlaBreachedCount() }
internal suspend fun observeTask12(activity: TodayActivity) { ErpFiguresObserver(activity).run() }
internal suspend fun observeTask13(activity: TodayActivity) { activity.observeLastSyncMillis() }
internal suspend fun observeTask14(activity: TodayActivity) { activity.observeLoaded() }
internal suspend fun observeTask15(activity: TodayActivity) { activity.observeEvents() }
internal suspend fun observeTask16(activity: TodayActivity) { activity.observeSessionExpired() }
/**
 * Adding a task needs both a function like this one and its own launch line in launchObservers, or
 * it never runs.
 */
internal suspend fun observeTask17(activity: TodayActivity) { activity.observeChanges() }
