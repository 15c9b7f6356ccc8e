package com.obletor.callertracker.data.local

import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey

/** Saved note phrases surfaced on demand during a call. */
@Entity(tableName = "note_templates", indices = [Index("sortOrder"), Index("disposition"), Index("campaignId")])
data class NoteTemplateEntity(
    @PrimaryKey val id: Long,
    val label: String,
    val body: String,
    /** Optional disposition this template is most relevant to. */
    val disposition: String? = null,
    /** Null = global, else campaign-specific. */
    val campaignId: Long? = null,
    val sortOrder: Int = 0,
    val active: Boolean = true,
    val updatedAt: Long = 0L,
)
