/*
 * Defines the Room schema upgrades as Migration objects, one per version step from 1 to 6, each
 * running a fixed list of SQL statements on the database Room passes in. Room runs the steps one
 * after another from the stored version up to the current one, so a version-3 database runs only
 * 3→4, 4→5 and 5→6. Each step relies on tables left by earlier steps: 3→4 alters `pack`, which 2→3
 * creates. Room compares the migrated schema with the entity definitions, so column types,
 * nullability, defaults and index names here must match the entities exactly.
 */
package com.obletor.callertracker.data.local

import androidx.room.migration.Migration
import androidx.sqlite.db.SupportSQLiteDatabase

/**
 * Room migrations. Every step is additive (ALTER TABLE ADD COLUMN, new
 * tables, new indexes), so existing rows survive each upgrade.
 */

/**
 * 1 → 2: additive columns for the lead queue + new tables. Uses ALTER TABLE
 * ADD COLUMN so existing rows survive.
 */
val MIGRATION_1_2 = object : Migration(1, 2) {
    // Room calls this while opening a database stored at version 1. The open helper's upgrade runs
    // inside one transaction, so an exception from any statement rolls back every earlier
    // statement of this step and the stored version stays 1.
    override fun migrate(db: SupportSQLiteDatabase) {
        // leads — queue and wrap-up fields
        db.execSQL("ALTER TABLE `leads` ADD COLUMN `ownerId` INTEGER")
        // SQLite will only add a NOT NULL column if it also has a non-null default, because
        // existing rows need a value. Every existing lead therefore gets priority 0 here, and
        // likewise attemptCount 0 and updatedAt 0 below.
        db.execSQL("ALTER TABLE `leads` ADD COLUMN `priority` INTEGER NOT NULL DEFAULT 0")
        db.execSQL("ALTER TABLE `leads` ADD COLUMN `campaignId` INTEGER")
        db.execSQL("ALTER TABLE `leads` ADD COLUMN `language` TEXT")
        db.execSQL("ALTER TABLE `leads` ADD COLUMN `city` TEXT")
        db.execSQL("ALTER TABLE `leads` ADD COLUMN `attemptCount` INTEGER NOT NULL DEFAULT 0")
        db.execSQL("ALTER TABLE `leads` ADD COLUMN `lastAttemptAt` INTEGER")
        db.execSQL("ALTER TABLE `leads` ADD COLUMN `nextActionAt` INTEGER")
        db.execSQL("ALTER TABLE `leads` ADD COLUMN `lockedBy` TEXT")
        db.execSQL("ALTER TABLE `leads` ADD COLUMN `lockedUntil` INTEGER")
        db.execSQL("ALTER TABLE `leads` ADD COLUMN `customJson` TEXT")
        db.execSQL("ALTER TABLE `leads` ADD COLUMN `status` TEXT")
        // Existing leads get updatedAt 0, which sorts before any real epoch timestamp. Any
        // ascending read by updatedAt returns these older rows first.
        db.execSQL("ALTER TABLE `leads` ADD COLUMN `updatedAt` INTEGER NOT NULL DEFAULT 0")
        // Index names follow Room's default pattern, index_ then the table, then the columns
        // joined by underscores. An entity that declares an index on the same column expects
        // exactly this name. CREATE INDEX IF NOT EXISTS makes each of these lines a no-op when the
        // index already exists.
        db.execSQL("CREATE INDEX IF NOT EXISTS `index_leads_ownerId` ON `leads` (`ownerId`)")
        db.execSQL("CREATE INDEX IF NOT EXISTS `index_leads_nextActionAt` ON `leads` (`nextActionAt`)")
        db.execSQL("CREATE INDEX IF NOT EXISTS `index_leads_updatedAt` ON `leads` (`updatedAt`)")
        db.execSQL("CREATE INDEX IF NOT EXISTS `index_leads_status` ON `leads` (`status`)")

        // pending_attempts — caller metadata now part of the outcome payload.
        db.execSQL("ALTER TABLE `pending_attempts` ADD COLUMN `followupAt` INTEGER")
        db.execSQL("ALTER TABLE `pending_attempts` ADD COLUMN `sentiment` TEXT")
        db.execSQL("ALTER TABLE `pending_attempts` ADD COLUMN `contactName` TEXT")
        db.execSQL("ALTER TABLE `pending_attempts` ADD COLUMN `outcomeDetail` TEXT")
        db.execSQL("ALTER TABLE `pending_attempts` ADD COLUMN `deviceModel` TEXT")
        db.execSQL("ALTER TABLE `pending_attempts` ADD COLUMN `appVersion` TEXT")
        db.execSQL("ALTER TABLE `pending_attempts` ADD COLUMN `networkType` TEXT")
        // The `synced` and `leadId` columns are not added in this step, so `pending_attempts` must
        // already hold them at version 1. If either is missing, this statement throws and the
        // whole step rolls back.
        db.execSQL(
            "CREATE INDEX IF NOT EXISTS `index_pending_attempts_synced` " +
                "ON `pending_attempts` (`synced`)",
        )
        db.execSQL(
            "CREATE INDEX IF NOT EXISTS `index_pending_attempts_leadId` " +
                "ON `pending_attempts` (`leadId`)",
        )

        // followups — keep schema in lockstep with the followup entity
        db.execSQL(
            """
            CREATE TABLE IF NOT EXISTS `followups` (
                `id` TEXT NOT NULL,
                `serverId` INTEGER,
                `leadId` INTEGER NOT NULL,
                `agentId` INTEGER,
                `attemptId` TEXT,
                `dueAt` INTEGER NOT NULL,
                `note` TEXT,
                `status` TEXT NOT NULL DEFAULT 'pending',
                `remindedAt` INTEGER,
                `completedAt` INTEGER,
                `createdAt` INTEGER NOT NULL DEFAULT 0,
                `synced` INTEGER NOT NULL DEFAULT 0,
                `updatedAt` INTEGER NOT NULL DEFAULT 0,
                PRIMARY KEY(`id`)
            )
            """.trimIndent(),
        )
        // Followups use a TEXT primary key, and serverId is a separate nullable column, so a row
        // can be stored before any server id is known. Unlike ADD COLUMN, the IF NOT EXISTS clause
        // on the table and its indexes means running them against an existing table does not fail.
        db.execSQL("CREATE INDEX IF NOT EXISTS `index_followups_leadId` ON `followups` (`leadId`)")
        db.execSQL("CREATE INDEX IF NOT EXISTS `index_followups_dueAt` ON `followups` (`dueAt`)")
        db.execSQL("CREATE INDEX IF NOT EXISTS `index_followups_status` ON `followups` (`status`)")
        db.execSQL("CREATE INDEX IF NOT EXISTS `index_followups_synced` ON `followups` (`synced`)")
        db.execSQL("CREATE INDEX IF NOT EXISTS `index_followups_attemptId` ON `followups` (`attemptId`)")
        // The composite index serves lookups that filter on status and then range over or order by
        // dueAt. An example is status = 'pending' with dueAt up to a given time.
        db.execSQL(
            "CREATE INDEX IF NOT EXISTS `index_followups_status_dueAt` " +
                "ON `followups` (`status`, `dueAt`)",
        )

        // attempt_history — keep schema in lockstep with the attempt history entity.
        db.execSQL(
            """
            CREATE TABLE IF NOT EXISTS `attempt_history` (
                `id` TEXT NOT NULL,
                `serverId` INTEGER,
                `leadId` INTEGER NOT NULL,
                `startedAt` INTEGER NOT NULL,
                `durationSec` INTEGER NOT NULL DEFAULT 0,
                `callType` TEXT NOT NULL,
                `disposition` TEXT NOT NULL,
                `sentiment` TEXT,
                `notes` TEXT,
                `callerName` TEXT,
                `contactName` TEXT,
                `outcomeDetail` TEXT,
                `followupAt` INTEGER,
                `updatedAt` INTEGER NOT NULL DEFAULT 0,
                PRIMARY KEY(`id`)
            )
            """.trimIndent(),
        )
        // attempt_history is created here with reason and direction absent. Those two columns
        // arrive only in 2→3, so the entity at version 2 must not declare them.
        db.execSQL("CREATE INDEX IF NOT EXISTS `index_attempt_history_leadId` ON `attempt_history` (`leadId`)")
        db.execSQL("CREATE INDEX IF NOT EXISTS `index_attempt_history_startedAt` ON `attempt_history` (`startedAt`)")
        // The (leadId, startedAt) pair lets one lead's attempts be read already in time order,
        // without sorting the whole table.
        db.execSQL(
            "CREATE INDEX IF NOT EXISTS `index_attempt_history_leadId_startedAt` " +
                "ON `attempt_history` (`leadId`, `startedAt`)",
        )
        db.execSQL(
            "CREATE INDEX IF NOT EXISTS `index_attempt_history_updatedAt` " +
                "ON `attempt_history` (`updatedAt`)",
        )

        // notifications — keep schema in lockstep with the notification entity.
        db.execSQL(
            """
            CREATE TABLE IF NOT EXISTS `notifications` (
                `id` TEXT NOT NULL,
                `serverId` INTEGER,
                `type` TEXT NOT NULL,
                `title` TEXT NOT NULL,
                `body` TEXT,
                `leadId` INTEGER,
                `followupId` TEXT,
                `createdAt` INTEGER NOT NULL DEFAULT 0,
                `readAt` INTEGER,
                `readSynced` INTEGER NOT NULL DEFAULT 0,
                `updatedAt` INTEGER NOT NULL DEFAULT 0,
                PRIMARY KEY(`id`)
            )
            """.trimIndent(),
        )
        // readAt is nullable and has no default, so a new notification is unread until readAt is
        // set. readSynced is a separate 0/1 flag that starts at 0.
        db.execSQL("CREATE INDEX IF NOT EXISTS `index_notifications_readAt` ON `notifications` (`readAt`)")
        db.execSQL("CREATE INDEX IF NOT EXISTS `index_notifications_createdAt` ON `notifications` (`createdAt`)")
        db.execSQL("CREATE INDEX IF NOT EXISTS `index_notifications_leadId` ON `notifications` (`leadId`)")
        db.execSQL("CREATE INDEX IF NOT EXISTS `index_notifications_readSynced` ON `notifications` (`readSynced`)")
        db.execSQL("CREATE INDEX IF NOT EXISTS `index_notifications_updatedAt` ON `notifications` (`updatedAt`)")

        // note_templates — per-(disposition,campaign) wrap-up note scripts,
        // cached for offline use. Keeps schema in lockstep with the entity.
        db.execSQL(
            """
            CREATE TABLE IF NOT EXISTS `note_templates` (
                `id` INTEGER NOT NULL,
                `label` TEXT NOT NULL,
                `body` TEXT NOT NULL,
                `disposition` TEXT,
                `campaignId` INTEGER,
                `sortOrder` INTEGER NOT NULL DEFAULT 0,
                `active` INTEGER NOT NULL DEFAULT 1,
                `updatedAt` INTEGER NOT NULL DEFAULT 0,
                PRIMARY KEY(`id`)
            )
            """.trimIndent(),
        )
        // NoteTemplateDao.observeFor filters on disposition and campaignId, where a NULL column
        // matches any value. It also orders by sortOrder. Because active defaults to 1, a row
        // inserted without an active value appears in observeAll and observeFor.
        db.execSQL("CREATE INDEX IF NOT EXISTS `index_note_templates_sortOrder` ON `note_templates` (`sortOrder`)")
        db.execSQL("CREATE INDEX IF NOT EXISTS `index_note_templates_disposition` ON `note_templates` (`disposition`)")
        db.execSQL("CREATE INDEX IF NOT EXISTS `index_note_templates_campaignId` ON `note_templates` (`campaignId`)")

        // campaigns — per-campaign defaults (script, window, retry caps).
        // Keeps schema in lockstep with the entity.
        db.execSQL(
            """
            CREATE TABLE IF NOT EXISTS `campaigns` (
                `id` INTEGER NOT NULL,
                `name` TEXT NOT NULL,
                `script` TEXT,
                `callWindowStart` TEXT,
                `callWindowEnd` TEXT,
                `timezone` TEXT,
                `maxAttempts` INTEGER,
                `cooldownMinutes` INTEGER,
                `active` INTEGER NOT NULL DEFAULT 1,
                `updatedAt` INTEGER NOT NULL DEFAULT 0,
                PRIMARY KEY(`id`)
            )
            """.trimIndent(),
        )
        // Campaigns also default active to 1. The window, timezone and retry-cap columns are
        // nullable, so a campaign row can exist without any of them.
        db.execSQL("CREATE INDEX IF NOT EXISTS `index_campaigns_active` ON `campaigns` (`active`)")
        db.execSQL("CREATE INDEX IF NOT EXISTS `index_campaigns_updatedAt` ON `campaigns` (`updatedAt`)")

        // activities — the offline activity-log ledger. Keeps schema in
        // lockstep with the entity.
        db.execSQL(
            """
            CREATE TABLE IF NOT EXISTS `activities` (
                `uuid` TEXT NOT NULL,
                `type` TEXT NOT NULL,
                `leadId` INTEGER,
                `occurredAt` INTEGER NOT NULL,
                `metaJson` TEXT,
                `synced` INTEGER NOT NULL DEFAULT 0,
                `attempts` INTEGER NOT NULL DEFAULT 0,
                `lastError` TEXT,
                PRIMARY KEY(`uuid`)
            )
            """.trimIndent(),
        )
        // The `activities` table is keyed by a TEXT uuid. Each row carries a synced flag, an
        // attempts counter that starts at 0, and the last error text. The synced index supports
        // picking out rows still at 0.
        db.execSQL("CREATE INDEX IF NOT EXISTS `index_activities_synced` ON `activities` (`synced`)")
        db.execSQL("CREATE INDEX IF NOT EXISTS `index_activities_occurredAt` ON `activities` (`occurredAt`)")
        db.execSQL("CREATE INDEX IF NOT EXISTS `index_activities_leadId` ON `activities` (`leadId`)")

        // queue_entries — the offline queue ordering snapshot. Keeps schema in
        // lockstep with the entity.
        db.execSQL(
            """
            CREATE TABLE IF NOT EXISTS `queue_entries` (
                `leadId` INTEGER NOT NULL,
                `bucket` INTEGER NOT NULL,
                `position` INTEGER NOT NULL,
                `reason` TEXT,
                `dueAt` INTEGER,
                `callable` INTEGER NOT NULL DEFAULT 1,
                `notCallableReason` TEXT,
                `callableAfter` INTEGER,
                `fetchedAt` INTEGER NOT NULL DEFAULT 0,
                PRIMARY KEY(`leadId`)
            )
            """.trimIndent(),
        )
        // leadId is the primary key, so the table holds at most one queue row per lead. Inserting
        // a second row for the same lead hits the key constraint unless the insert replaces it.
        db.execSQL("CREATE INDEX IF NOT EXISTS `index_queue_entries_bucket` ON `queue_entries` (`bucket`)")
        db.execSQL("CREATE INDEX IF NOT EXISTS `index_queue_entries_position` ON `queue_entries` (`position`)")
        db.execSQL("CREATE INDEX IF NOT EXISTS `index_queue_entries_callable` ON `queue_entries` (`callable`)")

        // sync_state — small key/value store (last-sync timestamps, etc.).
        // Keeps schema in lockstep with the entity.
        db.execSQL(
            """
            CREATE TABLE IF NOT EXISTS `sync_state` (
                `key` TEXT NOT NULL,
                `value` TEXT,
                PRIMARY KEY(`key`)
            )
            """.trimIndent(),
        )
    }
}

/**
 * 2 → 3: all additive — only nullable / defaulted columns and new tables.
 *
 *  - leads: heat/SLA fields + sample flag + masked phone, with an index on slaBreached.
 *  - pending_attempts: reason, direction, typed campaign fields, practice flag.
 *  - attempt_history: reason + direction.
 *  - pack / calendar: new single-row tables.
 *  - caller_events: local outbox for typed events awaiting sync.
 */
val MIGRATION_2_3 = object : Migration(2, 3) {
    // This step runs on the version-2 schema and alters `attempt_history`, which exists only
    // because 1→2 created it.
    override fun migrate(db: SupportSQLiteDatabase) {
        // leads — server read model
        db.execSQL("ALTER TABLE `leads` ADD COLUMN `heat` TEXT")
        db.execSQL("ALTER TABLE `leads` ADD COLUMN `heatReason` TEXT")
        db.execSQL("ALTER TABLE `leads` ADD COLUMN `slaDueAt` INTEGER")
        // Existing leads start with slaBreached 0 and isSample 0. They count as not breached and
        // not sample until something writes these columns.
        db.execSQL("ALTER TABLE `leads` ADD COLUMN `slaBreached` INTEGER NOT NULL DEFAULT 0")
        db.execSQL("ALTER TABLE `leads` ADD COLUMN `isSample` INTEGER NOT NULL DEFAULT 0")
        db.execSQL("ALTER TABLE `leads` ADD COLUMN `phoneMasked` TEXT")
        db.execSQL("CREATE INDEX IF NOT EXISTS `index_leads_slaBreached` ON `leads` (`slaBreached`)")

        // pending_attempts — typed outcome payload
        db.execSQL("ALTER TABLE `pending_attempts` ADD COLUMN `reason` TEXT")
        db.execSQL("ALTER TABLE `pending_attempts` ADD COLUMN `direction` TEXT")
        db.execSQL("ALTER TABLE `pending_attempts` ADD COLUMN `typedFieldsJson` TEXT")
        // isPractice defaults to 0, so every pending attempt queued before the upgrade reads as a
        // non-practice attempt.
        db.execSQL("ALTER TABLE `pending_attempts` ADD COLUMN `isPractice` INTEGER NOT NULL DEFAULT 0")

        // attempt_history — reason + direction
        db.execSQL("ALTER TABLE `attempt_history` ADD COLUMN `reason` TEXT")
        // If either column already exists on the table, SQLite rejects the ALTER with a
        // duplicate-column error and the step rolls back.
        db.execSQL("ALTER TABLE `attempt_history` ADD COLUMN `direction` TEXT")

        // pack — terminology/reasons/quickPicks/typed fields/conversion
        db.execSQL(
            """
            CREATE TABLE IF NOT EXISTS `pack` (
                `id` INTEGER NOT NULL,
                `code` TEXT,
                `name` TEXT,
                `version` INTEGER NOT NULL DEFAULT 0,
                `terminologyJson` TEXT,
                `reasonsJson` TEXT,
                `quickPicksJson` TEXT,
                `typedFieldsJson` TEXT,
                `conversionJson` TEXT,
                `updatedAt` INTEGER NOT NULL DEFAULT 0,
                PRIMARY KEY(`id`)
            )
            """.trimIndent(),
        )

        // calendar — shift / tz / weekly-off / holidays
        db.execSQL(
            """
            CREATE TABLE IF NOT EXISTS `calendar` (
                `id` INTEGER NOT NULL,
                `tz` TEXT,
                `shiftStart` TEXT,
                `shiftEnd` TEXT,
                `weeklyOffJson` TEXT,
                `holidaysJson` TEXT,
                `updatedAt` INTEGER NOT NULL DEFAULT 0,
                PRIMARY KEY(`id`)
            )
            """.trimIndent(),
        )

        // caller_events — local outbox for typed events
        db.execSQL(
            """
            CREATE TABLE IF NOT EXISTS `caller_events` (
                `uuid` TEXT NOT NULL,
                `type` TEXT NOT NULL,
                `at` INTEGER NOT NULL,
                `payloadJson` TEXT,
                `synced` INTEGER NOT NULL DEFAULT 0,
                `attempts` INTEGER NOT NULL DEFAULT 0,
                `lastError` TEXT,
                PRIMARY KEY(`uuid`)
            )
            """.trimIndent(),
        )
        // The (synced) and (at) indexes mirror those on `activities`. They support finding unsent
        // events and reading them in time order.
        db.execSQL("CREATE INDEX IF NOT EXISTS `index_caller_events_synced` ON `caller_events` (`synced`)")
        db.execSQL("CREATE INDEX IF NOT EXISTS `index_caller_events_at` ON `caller_events` (`at`)")
    }
}

/**
 * 3 → 4: per-campaign outcome reasons. Additive — one nullable TEXT column on
 * `pack`, carrying the `reasonsByCampaign` map as a JSON string.
 */
val MIGRATION_3_4 = object : Migration(3, 4) {
    // `pack` must already exist from 2→3. Room runs this step only on databases stored at version
    // 3, which always have it.
    override fun migrate(db: SupportSQLiteDatabase) {
        db.execSQL("ALTER TABLE `pack` ADD COLUMN `reasonsByCampaignJson` TEXT")
    }
}

/**
 * 4 → 5: lead state. Additive — the nullable `leads.state` TEXT column;
 * existing rows keep null. No index.
 */
val MIGRATION_4_5 = object : Migration(4, 5) {
    override fun migrate(db: SupportSQLiteDatabase) {
        // No default is given, so every existing lead gets NULL for state.
        db.execSQL("ALTER TABLE `leads` ADD COLUMN `state` TEXT")
    }
}

/**
 * 5 → 6: final status. Additive — the nullable `leads.finalStatus` TEXT
 * column; existing rows keep null. No index. Also adds the tables the activity
 * outbox and the queue are read from (`activity_log`, `queue`); the
 * `activities` and `queue_entries` tables of 1 → 2 stay unused.
 */
val MIGRATION_5_6 = object : Migration(5, 6) {
    override fun migrate(db: SupportSQLiteDatabase) {
        // As with state, existing leads get NULL for finalStatus, and no index is created on it.
        db.execSQL("ALTER TABLE `leads` ADD COLUMN `finalStatus` TEXT")
        // This table repeats the `activities` layout but uses snake_case column names such as
        // lead_id and occurred_at. The entity read from it must use these exact names. No index is
        // created on it in this step, so the entity must not declare one.
        db.execSQL(
            """
            CREATE TABLE IF NOT EXISTS `activity_log` (
                `uuid` TEXT NOT NULL,
                `type` TEXT NOT NULL,
                `lead_id` INTEGER,
                `occurred_at` INTEGER NOT NULL,
                `meta_json` TEXT,
                `synced` INTEGER NOT NULL DEFAULT 0,
                `attempts` INTEGER NOT NULL DEFAULT 0,
                `last_error` TEXT,
                PRIMARY KEY(`uuid`)
            )
            """.trimIndent(),
        )
        // This table mirrors `queue_entries` with snake_case names and lead_id as the primary key,
        // so it also holds one row per lead. Like `activity_log`, it gets no indexes here.
        db.execSQL(
            """
            CREATE TABLE IF NOT EXISTS `queue` (
                `lead_id` INTEGER NOT NULL,
                `bucket` INTEGER NOT NULL,
                `position` INTEGER NOT NULL,
                `reason` TEXT,
                `due_at` INTEGER,
                `callable` INTEGER NOT NULL DEFAULT 1,
                `not_callable_reason` TEXT,
                `callable_after` INTEGER,
                `fetched_at` INTEGER NOT NULL DEFAULT 0,
                PRIMARY KEY(`lead_id`)
            )
            """.trimIndent(),
        )
    }
}
