/*
 * Robolectric tests of the Room database on real SQLite files. The upgrade test builds each older
 * schema by hand, from the version 1 tables plus the first migrations, and then lets
 * AppDatabase.get open the file and migrate it. The fresh-install test writes through the DAOs the
 * sync uses and reads the data back. Because AppDatabase is a singleton, drop() closes it and
 * clears it after each test, and between loop iterations, so the next get() opens the file as it
 * then is.
 */
package com.obletor.callertracker.data.local

import android.content.Context
import androidx.sqlite.db.SupportSQLiteDatabase
import androidx.sqlite.db.SupportSQLiteOpenHelper
import androidx.sqlite.db.framework.FrameworkSQLiteOpenHelperFactory
import androidx.test.core.app.ApplicationProvider
import com.obletor.callertracker.data.remote.ApiClientV2
import com.obletor.callertracker.data.remote.PackDto
import com.obletor.callertracker.data.remote.V2Mappers
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AppDatabaseTest {
    private val ctx: Context = ApplicationProvider.getApplicationContext()

    /** Version 1 is implied: the three tables MIGRATION_1_2 adds to, with one stored lead. */
    private val v1 = listOf(
        "CREATE TABLE leads (id INTEGER NOT NULL, name TEXT, phoneNumber TEXT NOT NULL, campaign TEXT, " +
            "cachedAt INTEGER NOT NULL, PRIMARY KEY(id))",
        "CREATE TABLE pending_attempts (uuid TEXT NOT NULL, leadId INTEGER NOT NULL, phone TEXT NOT NULL, " +
            "startedAt INTEGER NOT NULL, durationSec INTEGER NOT NULL, callType TEXT NOT NULL, " +
            "disposition TEXT NOT NULL, notes TEXT, synced INTEGER NOT NULL, lastError TEXT, " +
            "attempts INTEGER NOT NULL, PRIMARY KEY(uuid))",
        "CREATE TABLE pending_calls (id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, leadId INTEGER NOT NULL, " +
            "phone TEXT NOT NULL, calledAt INTEGER NOT NULL, resolved INTEGER NOT NULL)",
        "INSERT INTO leads VALUES (7, 'Asha', '9876543210', NULL, 1)",
    )
    /**
     * The migrations in order, so steps.take(from - 1) builds version `from`: for example, from =
     * 3 applies 1→2 and 2→3.
     */
    private val steps = listOf(MIGRATION_1_2, MIGRATION_2_3, MIGRATION_3_4, MIGRATION_4_5, MIGRATION_5_6)

    /** Drops the app's own singleton, so the next get() opens the file as it then stands. */
    @After
    fun drop() {
        // Reflection reaches the private INSTANCE field.
        val field = AppDatabase::class.java.getDeclaredField("INSTANCE").apply { isAccessible = true }
        (field.get(null) as AppDatabase?)?.close()
        field.set(null, null)
    }

    @Test
    fun upgradesFromEveryEarlierVersionKeepingRows() = runBlocking {
        for (from in 1..5) {
            // The singleton is dropped before the file is deleted and rebuilt under it.
            drop()
            ctx.deleteDatabase("caller_tracker.db")
            // The callback declares version `from`, and onCreate runs because the file was just
            // deleted.
            val callback = object : SupportSQLiteOpenHelper.Callback(from) {
                override fun onCreate(db: SupportSQLiteDatabase) {
                    v1.forEach(db::execSQL)
                    steps.take(from - 1).forEach { it.migrate(db) }
                }
                // The file is always new here, so no upgrade is ever requested.
                override fun onUpgrade(db: SupportSQLiteDatabase, oldVersion: Int, newVersion: Int) = Unit
            }
            FrameworkSQLiteOpenHelperFactory().create(
                SupportSQLiteOpenHelper.Configuration.builder(ctx).name("caller_tracker.db").callback(callback).build()
            ).apply { writableDatabase; close() }
            val db = AppDatabase.get(ctx)
            // The stored lead's number is expected to survive every migration path.
            assertEquals("from v$from", "9876543210", db.leadDao().getById(7)?.phone)
        }
    }

    @Test
    fun freshInstallReadsBackWhatTheSyncWrites() = runBlocking {
        drop()
        val db = AppDatabase.get(ctx)
        // The pack goes through the same mapper the sync uses.
        db.packDao().upsert(V2Mappers.toEntity(PackDto(code = "p1"), ApiClientV2.moshi, 0L))
        assertEquals("p1", db.packDao().get()?.code)

        db.leadDao().upsertAll(listOf(LeadEntity(1, "A", "1", null, 0)))
        db.attemptHistoryDao().upsertAll(listOf("kept" to 1L, "orphan" to 2L).map { (id, lead) ->
            AttemptHistoryEntity(id = id, leadId = lead, startedAt = 0, callType = "outgoing", disposition = "interested")
        })
        // purgeOrphans removes the "orphan" history row, whose lead 2 has no leads row.
        db.attemptHistoryDao().purgeOrphans()
        assertEquals(listOf("kept"), db.attemptHistoryDao().timeline(1).map { it.id } + db.attemptHistoryDao().timeline(2).map { it.id })

        val uuid = "0b7e8a52-1c7a-4f5e-9d1a-2f4c6b8e0a11"
        // Both notices are read, but only the uuid-keyed one comes back as an unsynced read; the
        // "followup:" notice does not.
        db.notificationDao().upsertAll(listOf("followup:1", uuid).map { NotificationEntity(id = it, type = "system", title = "t", readAt = 1) })
        assertEquals(listOf(uuid), db.notificationDao().getUnsyncedReads(1).map { it.id })
        // After wipe, the handle that is still open reads no pack.
        AppDatabase.wipe(ctx)
        assertNull(db.packDao().get())
    }
}
