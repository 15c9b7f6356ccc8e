package com.obletor.callertracker.data.local

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Transaction
import kotlinx.coroutines.flow.Flow

/** Wrap-up note templates (offline cache). */
@Dao
interface NoteTemplateDao {

    /** Templates in display order. */
    @Query("SELECT * FROM note_templates WHERE active = 1 ORDER BY sortOrder, id")
    fun observeAll(): Flow<List<NoteTemplateEntity>>

    /**
     * Templates that apply to a (disposition, campaign), most specific first:
     * DESC ordering by `disposition IS NOT NULL` + `campaignId IS NOT NULL`.
     */
    @Query(
        "SELECT * FROM note_templates WHERE active = 1 " +
            "AND (disposition IS NULL OR disposition = :disposition) " +
            "AND (campaignId IS NULL OR campaignId = :campaignId) " +
            "ORDER BY (disposition IS NOT NULL) DESC, (campaignId IS NOT NULL) DESC, sortOrder, id",
    )
    /**
     * SQL = never matches NULL, so a null disposition or campaignId matches only wildcard rows.
     * Resulting order: both fields set, then disposition only, then campaign only, then neither;
     * sortOrder then id break ties.
     */
    fun observeFor(disposition: String?, campaignId: Long?): Flow<List<NoteTemplateEntity>>

    /**
     * Unlike the observers, this includes inactive rows.
     */
    @Query("SELECT * FROM note_templates ORDER BY sortOrder, id")
    suspend fun getAll(): List<NoteTemplateEntity>

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsertAll(templates: List<NoteTemplateEntity>)

    @Query("DELETE FROM note_templates WHERE id IN (:ids)")
    suspend fun deleteByIds(ids: List<Long>)

    @Query("DELETE FROM note_templates")
    suspend fun deleteAll()

    /** Full replace: delete everything, then insert the given set. */
    @Transaction
    suspend fun replaceAll(templates: List<NoteTemplateEntity>) {
        // Delete and insert share one transaction. Observers never see the emptied table, and a
        // failed insert rolls the delete back. An empty list leaves the table empty.
        deleteAll()
        if (templates.isNotEmpty()) upsertAll(templates)
    }

    /** Apply a delta: upsert the changed rows, then drop the deleted ids. */
    @Transaction
    suspend fun applyDelta(rows: List<NoteTemplateEntity>, deletedIds: List<Long>) {
        // Upsert runs first, so an id in both lists ends up deleted.
        if (rows.isNotEmpty()) upsertAll(rows)
        if (deletedIds.isNotEmpty()) deleteByIds(deletedIds)
    }
}
