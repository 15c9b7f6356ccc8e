/*
 * Suspends forever collecting Terminology changes; only cancellation or failure ends it.
 */
package com.obletor.callertracker.ui

import com.obletor.callertracker.data.terminology.Terminology

internal suspend fun TodayActivity.observeChanges(): Nothing =
    Terminology.changes.collect(ChangesCollector(this))
