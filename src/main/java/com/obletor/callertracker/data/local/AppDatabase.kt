/*
 * Declares the Room database over fourteen entity tables, with one DAO accessor per table, and
 * hands out a single shared instance per process. get builds that instance lazily under a lock,
 * registering the step-by-step migrations up to version 6 and allowing a destructive rebuild only
 * when the stored schema is newer than this code. wipe empties every table by calling each DAO's
 * deleteAll in turn, leaving the schema and the instance in place.
 */
package com.obletor.callertracker.data.local

import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase
import androidx.room.migration.Migration

/**
 * The version must equal the target of the last entry in MIGRATIONS. Room allows a destructive
 * rebuild only on downgrade, so after raising the version without adding a matching migration,
 * opening an older database fails.
 */
@Database(
    entities = [
        PackEntity::class,
        LeadEntity::class,
        PendingCall::class,
        CampaignEntity::class,
        SyncStateEntity::class,
        AttemptHistoryEntity::class,
        ActivityEntity::class,
        PendingAttempt::class,
        FollowupEntity::class,
        NotificationEntity::class,
        NoteTemplateEntity::class,
        QueueEntryEntity::class,
        CalendarEntity::class,
        CallerEventEntity::class,
    ],
    version = 6,
    exportSchema = true
)
abstract class AppDatabase : RoomDatabase() {
    abstract fun packDao(): PackDao
    abstract fun leadDao(): LeadDao
    abstract fun pendingCallDao(): PendingCallDao
    abstract fun campaignDao(): CampaignDao
    abstract fun syncStateDao(): SyncStateDao
    abstract fun attemptHistoryDao(): AttemptHistoryDao
    abstract fun noteTemplateDao(): NoteTemplateDao
    abstract fun callerEventDao(): CallerEventDao
    abstract fun activityDao(): ActivityDao
    abstract fun calendarDao(): CalendarDao
    abstract fun notificationDao(): NotificationDao
    abstract fun queueDao(): QueueDao
    abstract fun attemptDao(): AttemptDao
    abstract fun followupDao(): FollowupDao

    companion object {
        /**
         * Volatile so that a thread reading the field outside the lock sees the fully built
         * instance.
         */
        @Volatile private var INSTANCE: AppDatabase? = null
        private const val DB_NAME = "caller_tracker.db"

        /**
         * Upward schema changes go through explicit Migration objects so local
         * data survives an upgrade; only a downgrade falls back to a
         * destructive rebuild.
         */
        private val MIGRATIONS: Array<Migration> = arrayOf(
            MIGRATION_1_2,
            MIGRATION_2_3,
            MIGRATION_3_4,
            MIGRATION_4_5,
            MIGRATION_5_6,
        )

        @JvmStatic
        fun get(context: Context): AppDatabase =
            INSTANCE ?: synchronized(this) {
                // Checking again inside the lock stops two threads that both found null from each
                // building their own database. The application context is passed so the instance
                // never holds onto a shorter-lived context.
                INSTANCE ?: Room.databaseBuilder(
                    context.applicationContext,
                    AppDatabase::class.java,
                    DB_NAME,
                )
                    .addMigrations(*MIGRATIONS)
                    .fallbackToDestructiveMigrationOnDowngrade()
                    .build()
                    .also { INSTANCE = it }
            }

        @JvmStatic
        suspend fun wipe(context: Context) {
            // Each deleteAll below runs on its own, one after another. If one throws, the tables
            // already cleared stay empty and the rest keep their rows.
            val db = get(context)
            db.attemptDao().deleteAll()
            db.pendingCallDao().deleteAll()
            db.queueDao().deleteAll()
            db.followupDao().deleteAll()
            db.attemptHistoryDao().deleteAll()
            db.notificationDao().deleteAll()
            db.noteTemplateDao().deleteAll()
            db.campaignDao().deleteAll()
            db.activityDao().deleteAll()
            db.leadDao().deleteAll()
            db.callerEventDao().deleteAll()
            db.packDao().deleteAll()
            db.calendarDao().deleteAll()
            db.syncStateDao().deleteAll()
        }
    }
}
