/*
 * Room DAO over pending_calls, where resolved is 0 or 1 and calledAt orders rows newest first.
 * Callers insert rows, read the unresolved ones as a live Flow or one-shot list, and flip them to
 * resolved by id; resolveStaleBefore followed by purgeResolvedBefore with one cutoff deletes every
 * row older than that cutoff.
 */
package com.obletor.callertracker.data.local

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import kotlinx.coroutines.flow.Flow

@Dao
interface PendingCallDao {

    /**
     * ABORT makes a duplicate primary key throw rather than overwrite; the returned Long is the
     * new row id.
     */
    @Insert(onConflict = OnConflictStrategy.ABORT)
    suspend fun insert(call: PendingCall): Long

    /**
     * Re-emits the list whenever pending_calls changes.
     */
    @Query("SELECT * FROM pending_calls WHERE resolved = 0 ORDER BY calledAt DESC")
    fun observeUnresolved(): Flow<List<PendingCall>>

    @Query("SELECT * FROM pending_calls WHERE resolved = 0 ORDER BY calledAt DESC")
    suspend fun getUnresolved(): List<PendingCall>

    /** Latest unresolved call, or null when none is pending. */
    @Query("SELECT * FROM pending_calls WHERE resolved = 0 ORDER BY calledAt DESC LIMIT 1")
    suspend fun latestUnresolved(): PendingCall?

    @Query("SELECT * FROM pending_calls WHERE id = :id")
    suspend fun getById(id: Long): PendingCall?

    @Query("UPDATE pending_calls SET resolved = 1 WHERE id = :id")
    suspend fun markResolved(id: Long)

    /** Drop resolved rows older than [beforeEpochMillis]. */
    @Query("DELETE FROM pending_calls WHERE resolved = 1 AND calledAt < :beforeEpochMillis")
    suspend fun purgeResolvedBefore(beforeEpochMillis: Long)

    /** Mark every unresolved call older than [beforeEpochMillis] as resolved. */
    @Query("UPDATE pending_calls SET resolved = 1 WHERE resolved = 0 AND calledAt < :beforeEpochMillis")
    suspend fun resolveStaleBefore(beforeEpochMillis: Long)

    /**
     * Removes resolved and unresolved rows alike.
     */
    @Query("DELETE FROM pending_calls")
    suspend fun deleteAll()
}
