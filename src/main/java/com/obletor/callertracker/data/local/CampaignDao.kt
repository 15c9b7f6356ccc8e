/*
 * Mirrors server campaigns in the Room table: Flow queries re-emit on table changes, while suspend
 * methods serve sync. replaceAll wipes then inserts a complete set, and applyDelta upserts changed
 * rows then deletes removed ids, each inside one transaction.
 */
package com.obletor.callertracker.data.local

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Transaction
import kotlinx.coroutines.flow.Flow

@Dao
interface CampaignDao {

    /**
     * NOCASE sorts case-insensitively, so "alpha" comes before "Beta".
     */
    @Query("SELECT * FROM campaigns ORDER BY name COLLATE NOCASE")
    fun observeAll(): Flow<List<CampaignEntity>>

    @Query("SELECT * FROM campaigns WHERE id = :id")
    fun observeById(id: Long): Flow<CampaignEntity?>

    @Query("SELECT * FROM campaigns WHERE id = :id")
    suspend fun getById(id: Long): CampaignEntity?

    @Query("SELECT * FROM campaigns")
    suspend fun getAll(): List<CampaignEntity>

    /** Incremental sync upsert by [CampaignEntity.id]. */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsertAll(campaigns: List<CampaignEntity>)

    @Query("DELETE FROM campaigns WHERE id IN (:ids)")
    suspend fun deleteByIds(ids: List<Long>)

    @Query("DELETE FROM campaigns")
    suspend fun deleteAll()

    /** "Full resync" path: caller passes the COMPLETE fresh set. */
    @Transaction
    suspend fun replaceAll(campaigns: List<CampaignEntity>) {
        // Deleting first means an empty fresh set leaves the table empty.
        deleteAll()
        if (campaigns.isNotEmpty()) upsertAll(campaigns)
    }

    /** Upserts the changed rows, then removes the deleted ids. */
    @Transaction
    suspend fun applyDelta(rows: List<CampaignEntity>, deletedIds: List<Long>) {
        if (rows.isNotEmpty()) upsertAll(rows)
        // Deletes run after upserts, so an id in both lists ends up removed.
        if (deletedIds.isNotEmpty()) deleteByIds(deletedIds)
    }
}
