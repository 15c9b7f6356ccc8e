/*
 * Checks two calling rules: how a saved calling session comes back in a new process, and when the
 * dial button is enabled. `restore` saves a session through `CallingSessionStore`, backdates its
 * save time, then loads it back. The first test covers elapsed time across an absence, trimming of
 * the visited list and an unreadable record. The second test starts from a state that may dial and
 * changes one field at a time.
 */
package com.obletor.callertracker.ui.calling

import android.content.Context
import com.obletor.callertracker.AppRule
import com.obletor.callertracker.data.local.LeadEntity
import com.obletor.callertracker.data.local.QueueEntryEntity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * One minute in milliseconds; HOUR is therefore 3,600,000.
 */
private const val MIN = 60_000L
private const val HOUR = 60 * MIN

@RunWith(RobolectricTestRunner::class)
class CallingRulesTest {
    @get:Rule val rule = AppRule()
    private val app get() = rule.app
    /**
     * The test writes keys in this file directly, so its name and keys must be the ones
     * `CallingSessionStore` reads.
     */
    private val prefs get() = app.getSharedPreferences("calling_session", Context.MODE_PRIVATE)

    /** Saves [session] as if [savedAgo] ms ago, then restores it as a new process would. */
    private fun restore(session: CallingSession, savedAgo: Long): CallingSession? {
        CallingSessionStore.save(app, session)
        // `commit()` writes synchronously, so the `load` below already sees the backdated save
        // time; `apply()` could race it.
        prefs.edit().putLong("saved_at", System.currentTimeMillis() - savedAgo).commit()
        return CallingSessionStore.load(app)
    }

    @Test
    fun aRestoredSessionLeavesOutALongAbsenceKeepsTheNewest900LeadsAndDropsAnUnreadableRecord() {
        val now = System.currentTimeMillis()
        // Started four hours ago and still running, with 1000 visited ids.
        val running = CallingSession.start(now - 4 * HOUR).copy(visited = (1L..1000L).toList())

        // Saved three hours ago: four hours of wall time minus the three-hour absence leaves one
        // hour, checked to within a minute.
        val back = restore(running, savedAgo = 3 * HOUR)!!
        assertEquals(running.sessionId, back.sessionId)
        assertEquals(HOUR.toDouble(), back.elapsedMillis(now).toDouble(), MIN.toDouble())
        // Only the newest 900 of the 1000 ids remain, so ids 1 to 100 are dropped.
        assertEquals((101L..1000L).toList(), back.visited)
        // A shorter absence counts; a paused session has no running time to leave out.
        assertEquals(4 * HOUR.toDouble(), restore(running, savedAgo = HOUR)!!.elapsedMillis(now).toDouble(), MIN.toDouble())
        // A `resumedAt` of 0 marks the session as paused, so only the 30 stored minutes count,
        // exactly and with no tolerance.
        val paused = running.copy(activeMillis = 30 * MIN, resumedAt = 0L)
        assertEquals(30 * MIN, restore(paused, savedAgo = 3 * HOUR)!!.elapsedMillis(now))

        // A number key holding text makes the whole record unreadable: `load` gives null and the
        // session counts as inactive.
        prefs.edit().putString("calls_placed", "three").commit()
        assertNull(CallingSessionStore.load(app))
        assertFalse(CallingSessionStore.isActive(app))
    }

    @Test
    fun dialNeedsTheLeadOnScreenUnpausedNotWaitingNotLockingInTheQueueCallableAndWithANumber() {
        val ready = CallingUiState(
            phase = CallingPhase.LEAD,
            lead = LeadEntity(id = 1001, name = "Ravi Kumar", phone = "+919845010001", campaign = "HOMELOAN", fetchedAt = 0),
            entry = QueueEntryEntity(leadId = 1001, bucket = 1, position = 0),
        )
        // The baseline must dial, so each failure below is caused by its single changed field.
        assertTrue(ready.dialEnabled)
        // Each variant's `toString()` is the assertion message, naming the variant that wrongly
        // enabled dialling; a phone of only a space counts as having no number.
        listOf(
            ready.copy(phase = CallingPhase.LOADING), ready.copy(paused = true), ready.copy(awaitingOutcome = true),
            ready.copy(lockPending = true), ready.copy(inQueue = false), ready.copy(entry = null),
            ready.copy(entry = ready.entry!!.copy(callable = false)), ready.copy(lead = ready.lead!!.copy(phone = " ")),
        ).forEach { assertFalse(it.toString(), it.dialEnabled) }
    }
}
