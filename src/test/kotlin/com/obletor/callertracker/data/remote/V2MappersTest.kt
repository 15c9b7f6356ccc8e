/*
 * Checks that V2Mappers keeps only sync rows whose timestamps carry a UTC offset, and that
 * follow-ups from the server are stored as already synced.
 */
package com.obletor.callertracker.data.remote

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class V2MappersTest {
    @Test
    fun syncRowsWithoutAnOffsetAreDroppedAndServerFollowupsCountAsSynced() {
        val sync = ApiClientV2.moshi.adapter(SyncResponse::class.java).fromJson(
            """{"ok":true,
               "attempts":[{"uuid":"a","lead_id":1,"started_at":"2025-03-01T10:15:00+05:30"},
                           {"id":2,"lead_id":1,"at":"2025-03-01T10:15:00Z"},
                           {"uuid":"c","lead_id":1,"started_at":"2025-03-01T10:15:00"}],
               "followups":[{"uuid":"f1","lead_id":1,"due_at":"2025-03-01T10:15:00Z"},
                            {"uuid":"f2","lead_id":1,"due_at":"2025-03-01 10:15"}]}"""
        )!!
        // Row "a" has an offset and keeps its uuid, the id-only row becomes "srv:2", and row "c"
        // is dropped because it has no offset.
        assertEquals(listOf("a", "srv:2"), V2Mappers.toHistoryEntities(sync.attempts).map { it.id })
        val followups = V2Mappers.toFollowupEntities(sync.followups)
        // The follow-up whose due_at has no offset is dropped.
        assertEquals(listOf("f1"), followups.map { it.id })
        assertTrue(followups.single().synced)
    }
}
