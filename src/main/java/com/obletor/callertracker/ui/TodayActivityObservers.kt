package com.obletor.callertracker.ui

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** One `launch` per task: `launch { observeTaskN(activity) }`. */
@JvmSynthetic
internal fun CoroutineScope.launchObservers(activity: TodayActivity) {
    // Each task gets its own coroutine, so one observer that suspends indefinitely never holds up
    // the others. Cancelling this scope cancels all of them.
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
