package com.obletor.callertracker.data.local

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Transaction
import kotlinx.coroutines.flow.Flow

@Dao
interface LeadDao {

    // ─── Reads ────────────────────────────────────────────────────────

    /**
     * The master list as a reactive Flow.
     *
     * SORT BY **final disposition**:
     *   1. Agent-locked rows always first (someone is actively working them).
     *   2. Final-disposition rows sink to the bottom.
     *   3. Within those groups, `lastAttemptAt DESC NULLS LAST` so the
     *      freshest activity comes first.
     */
    @Query("""
        SELECT * FROM leads
        ORDER BY
          CASE WHEN lockedBy IS NOT NULL THEN 0 ELSE 1 END ASC,
          CASE
            WHEN status IN ('converted','not_interested','wrong_number','dnc','closed')
              THEN 1
            ELSE 0
          END ASC,
          lastAttemptAt IS NULL, lastAttemptAt DESC,
          name ASC
    """)
    /**
     * A row counts as locked on lockedBy alone, so a lapsed lockedUntil keeps it on top until
     * clearExpiredLocks runs.
     */
    fun observeAll(): Flow<List<LeadEntity>>

    @Query("SELECT * FROM leads ORDER BY name ASC")
    suspend fun getAll(): List<LeadEntity>

    @Query(
        """
        SELECT * FROM leads
        WHERE name LIKE '%' || :query || '%'
           OR phoneNumber LIKE '%' || :query || '%'
        ORDER BY name ASC
        """
    )
    /**
     * The query is not escaped, so % and _ inside it act as wildcards, and an empty query matches
     * every lead whose name or phoneNumber is non-null.
     */
    fun observeSearch(query: String): Flow<List<LeadEntity>>

    @Query("SELECT * FROM leads WHERE id = :id")
    fun observeLead(id: Long): Flow<LeadEntity?>

    @Query("SELECT * FROM leads WHERE id = :id")
    suspend fun getById(id: Long): LeadEntity?

    /**
     * Reactive variant of [getById] — emits the latest row whenever it
     * changes.
     */
    @Query("SELECT * FROM leads WHERE id = :id")
    fun observeById(id: Long): Flow<LeadEntity?>

    /**
     * An empty list matches no rows.
     */
    @Query("SELECT * FROM leads WHERE id IN (:ids)")
    suspend fun getByIds(ids: List<Long>): List<LeadEntity>

    @Query("SELECT id FROM leads")
    suspend fun allIds(): List<Long>

    /**
     * All leads whose phoneNumber matches the given 10-digit suffix.
     * Caller passes only the last-10 digits so country-code prefixes don't break matching.
     */
    @Query("SELECT * FROM leads WHERE phoneNumber LIKE '%' || :last10 ORDER BY name ASC")
    suspend fun findByPhoneSuffix(last10: String): List<LeadEntity>

    @Query("SELECT COUNT(*) FROM leads")
    fun observeCount(): Flow<Int>

    /**
     * Leads that the agent has NEVER dialed (`lastAttemptAt IS NULL`).
     */
    @Query("SELECT COUNT(*) FROM leads WHERE lastAttemptAt IS NULL")
    suspend fun countUncalled(): Int

    /**
     * Live count of leads the server flags as in SLA breach.
     */
    @Query("SELECT COUNT(*) FROM leads WHERE slaBreached = 1")
    fun observeSlaBreachedCount(): Flow<Int>

    // ─── Writes ───────────────────────────────────────────────────────

    /** Insert new rows; existing rows with the same `id` are updated in place. */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsertAll(leads: List<LeadEntity>)

    @Query("DELETE FROM leads")
    suspend fun deleteAll()

    @Query("DELETE FROM leads WHERE id IN (:ids)")
    suspend fun deleteByIds(ids: List<Long>)

    /** Sets (or clears) the lock holder and its expiry on a lead. */
    @Query(
        "UPDATE leads SET lockedBy = :lockedBy, " +
            "lockedUntil = :lockedUntil WHERE id = :id"
    )
    suspend fun setLock(
        id: Long,
        lockedBy: String?,
        lockedUntil: Long?,
    )

    @Query("UPDATE leads SET finalStatus = :status WHERE id = :id")
    suspend fun setFinalStatus(id: Long, status: String)

    /** Clear all locks whose `lockedUntil` is in the past. */
    @Query("UPDATE leads SET lockedBy = NULL, lockedUntil = NULL WHERE lockedUntil IS NOT NULL AND lockedUntil < :now")
    suspend fun clearExpiredLocks(now: Long)

    // ─── Status + freshness markers ────────────────────────────────────
    /** Most recent fetch timestamp, or null if never fetched. */
    @Query("SELECT MAX(cachedAt) FROM leads")
    suspend fun lastFetchedAt(): Long?

    // ─── Transactional helpers ────────────────────────────────────────

    /** Replace the cache wholesale atomically. */
    @Transaction
    suspend fun replaceAll(leads: List<LeadEntity>) {
        // An empty list still clears the table, since deleteAll runs unconditionally; the guard
        // only skips a no-op insert.
        deleteAll()
        if (leads.isNotEmpty()) upsertAll(leads)
    }

    /** Apply an incremental delta in one transaction. */
    @Transaction
    suspend fun applyDelta(upserted: List<LeadEntity>, deletedIds: List<Long>) {
        // Upserts run before deletes, so an id present in both lists ends up removed.
        if (upserted.isNotEmpty()) upsertAll(upserted)
        if (deletedIds.isNotEmpty()) deleteByIds(deletedIds)
    }
}
