package com.obletor.callertracker.data.remote

import com.obletor.callertracker.data.CallDirection
import com.obletor.callertracker.data.CallType
import com.obletor.callertracker.data.QueueBucket
import com.obletor.callertracker.data.local.ActivityEntity
import com.obletor.callertracker.data.local.AttemptHistoryEntity
import com.obletor.callertracker.data.local.CalendarEntity
import com.obletor.callertracker.data.local.CallerEventEntity
import com.obletor.callertracker.data.local.CampaignEntity
import com.obletor.callertracker.data.local.FollowupEntity
import com.obletor.callertracker.data.local.LeadEntity
import com.obletor.callertracker.data.local.NoteTemplateEntity
import com.obletor.callertracker.data.local.NotificationEntity
import com.obletor.callertracker.data.local.PackEntity
import com.obletor.callertracker.data.local.PendingAttempt
import com.obletor.callertracker.data.local.QueueEntryEntity
import com.obletor.callertracker.util.TimeFmt
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types

/**
 * Pure mapping functions between the V2 wire DTOs and the local rows. No Android resources,
 * only the Moshi instance passed in.
 *
 *  - localId = uuid ?: ("srv:" + id): `uuid` is the canonical id; `srv:` is the fallback for a
 *    server row that lacks a uuid.
 */
object V2Mappers {

    /**
     * Untyped map type; decoded JSON numbers arrive as Double.
     */
    private val ANY_MAP_TYPE =
        Types.newParameterizedType(Map::class.java, String::class.java, Any::class.java)

    /**
     * String-to-string map type used for the terminology column.
     */
    private val STRING_MAP_TYPE =
        Types.newParameterizedType(Map::class.java, String::class.java, String::class.java)

    /**
     * Shape: { disposition: OutcomeReasonDto[] }. This is also the inner value type of
     * REASONS_BY_CAMPAIGN_TYPE, so changing it changes both.
     */
    private val REASONS_TYPE =
        Types.newParameterizedType(
            Map::class.java,
            String::class.java,
            Types.newParameterizedType(List::class.java, OutcomeReasonDto::class.java),
        )

    // Shape: { campaignId: { disposition: OutcomeReasonDto[] } }
    private val REASONS_BY_CAMPAIGN_TYPE =
        Types.newParameterizedType(Map::class.java, String::class.java, REASONS_TYPE)

    /**
     * Untyped Map → JSON String through Moshi. Returns null for a null map or when encoding fails.
     */
    fun encodeJson(moshi: Moshi, map: Map<String, Any?>?): String? {
        // A null map stays null; an empty map encodes as {}.
        if (map == null) return null
        // Any encoding failure is swallowed and yields null, so a caller cannot tell it apart from
        // a null map.
        return runCatching { moshi.adapter<Any>(ANY_MAP_TYPE).toJson(map) }.getOrNull()
    }

    /** JSON String → Map, or null on absent/corrupt input (never crashes a caller). */
    fun decodeJson(moshi: Moshi, json: String?): Map<String, Any?>? {
        // Blank input is treated as absent and never reaches the parser.
        if (json.isNullOrBlank()) return null
        return runCatching {
            // Lenient parsing accepts slightly malformed stored JSON instead of dropping it.
            moshi.adapter<Map<String, Any?>>(ANY_MAP_TYPE)
                .lenient()
                .fromJson(json)
        }.getOrNull()
    }

    /** localId = uuid ?: ("srv:" + id). Null only when both are absent. */
    fun localId(uuid: String?, serverId: Long?): String? =
        uuid?.takeIf { it.isNotBlank() } ?: serverId?.let { "srv:$it" }

    // ---- Leads ------------------------------------------------------------------------------

    fun toEntity(dto: LeadV2Dto, fetchedAt: Long, moshi: Moshi): LeadEntity =
        LeadEntity(
            id = dto.id,
            name = dto.name,
            phone = dto.phone,
            campaign = dto.campaign,
            fetchedAt = fetchedAt,
            ownerId = dto.ownerId,
            priority = dto.priority ?: 0,
            campaignId = dto.campaignId,
            language = dto.language,
            city = dto.city,
            attemptCount = dto.attemptCount ?: 0,
            lastAttemptAt = TimeFmt.parseIso8601OrNull(dto.lastAttemptAt),
            nextActionAt = TimeFmt.parseIso8601OrNull(dto.nextActionAt),
            lockedBy = dto.lockedBy,
            lockedUntil = TimeFmt.parseIso8601OrNull(dto.lockedUntil),
            customJson = encodeJson(moshi, dto.customFields),
            status = dto.status,
            updatedAt = TimeFmt.parseIso8601OrNull(dto.updatedAt) ?: 0L,
            // Heat is trimmed and lowercased; heat reason only trimmed. Empty → null.
            heat = dto.heat?.trim()?.lowercase()?.takeIf { it.isNotEmpty() },
            heatReason = dto.heatReason?.trim()?.takeIf { it.isNotEmpty() },
            slaDueAt = TimeFmt.parseIso8601OrNull(dto.slaDueAt),
            slaBreached = dto.slaBreached ?: false,
            isSample = dto.isSample ?: false,
            phoneMasked = dto.phoneMasked?.trim()?.takeIf { it.isNotEmpty() },
            state = dto.state?.trim()?.takeIf { it.isNotEmpty() },
            finalStatus = dto.finalStatus?.trim()?.takeIf { it.isNotEmpty() },
        )

    /**
     * A null list maps to an empty list; every lead is kept.
     */
    fun toEntities(dtos: List<LeadV2Dto>?, fetchedAt: Long, moshi: Moshi): List<LeadEntity> =
        (dtos ?: emptyList()).map { toEntity(it, fetchedAt, moshi) }

    // ---- Followups --------------------------------------------------------------------------

    fun toEntityOrNull(dto: FollowupDto): FollowupEntity? {
        // A row with neither uuid nor server id has no local key and is dropped.
        val uuid = localId(dto.uuid, dto.id) ?: return null
        val dueAt = TimeFmt.parseIso8601OrNull(dto.dueAt) ?: return null // due_at is mandatory
        return FollowupEntity(
            id = uuid,
            serverId = dto.id,
            leadId = dto.leadId,
            agentId = dto.agentId,
            attemptId = dto.attemptUuid,
            dueAt = dueAt,
            note = dto.note,
            status = dto.status ?: "pending",
            remindedAt = TimeFmt.parseIso8601OrNull(dto.remindedAt),
            completedAt = TimeFmt.parseIso8601OrNull(dto.completedAt),
            createdAt = TimeFmt.parseIso8601OrNull(dto.createdAt) ?: 0L,
            synced = true,
            updatedAt = TimeFmt.parseIso8601OrNull(dto.updatedAt) ?: 0L,
        )
    }

    /**
     * mapNotNull drops rows without a key or due time, so the result can be shorter than the
     * input.
     */
    fun toFollowupEntities(dtos: List<FollowupDto>?): List<FollowupEntity> =
        (dtos ?: emptyList()).mapNotNull { toEntityOrNull(it) }

    // ---- Attempt history --------------------------------------------------------------------

    fun toEntityOrNull(dto: AttemptHistoryDto): AttemptHistoryEntity? {
        // uuid is canonical when present; otherwise the server id is used.
        val uuid = localId(dto.uuid, dto.id) ?: return null
        // started_at is mandatory; a row without a parseable start is dropped.
        val startedAt = TimeFmt.parseIso8601OrNull(dto.startedAt) ?: return null
        return AttemptHistoryEntity(
            id = uuid,
            serverId = dto.id,
            leadId = dto.leadId,
            startedAt = startedAt,
            durationSec = (dto.durationSec ?: 0).coerceAtLeast(0),
            callType = dto.callType ?: "unknown",
            disposition = dto.disposition ?: "",
            sentiment = dto.sentiment,
            notes = dto.notes,
            callerName = dto.callerName,
            contactName = dto.contactName,
            outcomeDetail = dto.outcomeDetail,
            followupAt = TimeFmt.parseIso8601OrNull(dto.followupAt),
            updatedAt = TimeFmt.parseIso8601OrNull(dto.updatedAt) ?: 0L,
            reason = dto.reason?.trim()?.takeIf { it.isNotEmpty() },
            direction = dto.direction?.trim()?.lowercase()?.takeIf { it.isNotEmpty() },
        )
    }

    /**
     * Rows without a key or start time are dropped.
     */
    fun toHistoryEntities(dtos: List<AttemptHistoryDto>?): List<AttemptHistoryEntity> =
        (dtos ?: emptyList()).mapNotNull { toEntityOrNull(it) }

    // ---- Notifications ----------------------------------------------------------------------

    fun toEntityOrNull(dto: NotificationDto): NotificationEntity? {
        // The local key comes from localId(); the server id is kept apart so a read upload can
        // send both.
        val uuid = localId(dto.uuid, dto.id) ?: return null
        return NotificationEntity(
            id = uuid,
            serverId = dto.id,
            type = dto.type ?: "",
            title = dto.title ?: "",
            body = dto.body,
            leadId = dto.leadId,
            followupId = dto.followupUuid,
            createdAt = TimeFmt.parseIso8601OrNull(dto.createdAt) ?: 0L,
            readAt = TimeFmt.parseIso8601OrNull(dto.readAt),
            readSynced = true,
            updatedAt = TimeFmt.parseIso8601OrNull(dto.updatedAt) ?: 0L,
        )
    }

    /**
     * Rows with neither uuid nor server id are dropped.
     */
    fun toNotificationEntities(dtos: List<NotificationDto>?): List<NotificationEntity> =
        (dtos ?: emptyList()).mapNotNull { toEntityOrNull(it) }

    // ---- Note templates ---------------------------------------------------------------------

    fun toEntityOrNull(dto: NoteTemplateDto): NoteTemplateEntity? {
        // A template with a blank label or body is dropped rather than stored half empty.
        val label = dto.label?.takeIf { it.isNotBlank() } ?: return null
        val body = dto.body?.takeIf { it.isNotBlank() } ?: return null
        return NoteTemplateEntity(
            id = dto.id,
            label = label,
            body = body,
            disposition = dto.disposition,
            campaignId = dto.campaignId,
            sortOrder = dto.sortOrder ?: 0,
            active = dto.active ?: true,
            updatedAt = TimeFmt.parseIso8601OrNull(dto.updatedAt) ?: 0L,
        )
    }

    /**
     * Invalid templates are dropped, so the result can be shorter than the input.
     */
    fun toTemplateEntities(dtos: List<NoteTemplateDto>?): List<NoteTemplateEntity> =
        (dtos ?: emptyList()).mapNotNull { toEntityOrNull(it) }

    // ---- Campaigns --------------------------------------------------------------------------

    fun toEntity(dto: CampaignDto): CampaignEntity =
        CampaignEntity(
            id = dto.id,
            name = dto.name ?: "",
            script = dto.script,
            callWindowStart = dto.resolvedWindowStart,
            callWindowEnd = dto.resolvedWindowEnd,
            timezone = dto.timezone,
            maxAttempts = dto.maxAttempts,
            cooldownMinutes = dto.cooldownMinutes,
            active = dto.active ?: true,
            updatedAt = TimeFmt.parseIso8601OrNull(dto.updatedAt) ?: 0L,
        )

    /**
     * Campaigns are never dropped; a missing name becomes "".
     */
    fun toCampaignEntities(dtos: List<CampaignDto>?): List<CampaignEntity> =
        (dtos ?: emptyList()).map { toEntity(it) }

    // ---- Queue ------------------------------------------------------------------------------

    /**
     * An entry is callable only when the server allows it (a missing callable block counts as
     * allowed) AND its bucket is callable. A server denial keeps the server's reason; a
     * non-callable bucket gets the local reason "scheduled_later".
     */
    fun toEntity(dto: QueueEntryDto, fallbackPosition: Int, fetchedAt: Long): QueueEntryEntity {
        val callable = dto.callable
        // A missing callable block, or a missing allowed flag, counts as allowed.
        val serverAllows = callable?.allowed ?: true
        val bucketCallable = QueueBucket.isCallable(dto.bucket)
        // Order matters: a server denial is checked first, so its reason wins even when the bucket
        // is also not callable. That reason may be null if the server gave none.
        val (isCallable, reason) = when {
            // callable is non-null here, since a null block makes serverAllows true.
            !serverAllows -> false to callable?.reason
            !bucketCallable -> false to "scheduled_later"
            else -> true to null
        }
        return QueueEntryEntity(
            leadId = dto.leadId,
            bucket = dto.bucket,
            position = dto.position ?: fallbackPosition, // absent = array order
            reason = dto.reason,
            dueAt = TimeFmt.parseIso8601OrNull(dto.dueAt),
            callable = isCallable,
            notCallableReason = reason,
            callableAfter = TimeFmt.parseIso8601OrNull(callable?.callableAfter),
            fetchedAt = fetchedAt,
        )
    }

    /**
     * The zero-based array index is the fallback position, so the third entry without a position
     * gets 2.
     */
    fun toQueueEntities(dtos: List<QueueEntryDto>?, fetchedAt: Long): List<QueueEntryEntity> =
        (dtos ?: emptyList()).mapIndexed { index, dto -> toEntity(dto, index, fetchedAt) }

    // ---- Attempt dispatch / write-back ------------------------------------------------------

    /** A "callback" row is uploadable only once it carries a followup time. */
    fun isUploadable(row: PendingAttempt): Boolean =
        row.disposition != "callback" || row.followupAt != null

    /** Typed fields JSON → map with integral doubles narrowed to Long; null when absent or empty. */
    private fun decodeTypedFields(json: String?): Map<String, Any?>? {
        // Decoding uses the shared ApiClientV2.moshi; corrupt JSON yields null, not a crash.
        val map = decodeJson(ApiClientV2.moshi, json) ?: return null
        // An empty map becomes null, so the wire gets null rather than {}.
        if (map.isEmpty()) return null
        // LinkedHashMap keeps the decoded key order.
        val narrowed = LinkedHashMap<String, Any?>(map.size)
        for ((key, value) in map) {
            narrowed[key] = narrowIntegralNumber(value)
        }
        return narrowed
    }

    /**
     * Local queue row → wire body: UTC ISO-8601 startedAt/followupAt, negative durations clamped
     * to 0, blank text fields sent as null, and an out-of-set callType mapped to "unknown"
     * rather than being dropped.
     */
    fun toDto(row: PendingAttempt): AttemptV2Dto {
        // A corrupt typedFieldsJson yields null typed fields; the attempt is still built.
        val map = decodeTypedFields(row.typedFieldsJson)
        return AttemptV2Dto(
            uuid = row.uuid,
            leadId = row.leadId,
            startedAt = TimeFmt.toIso8601(row.startedAt),
            durationSec = row.durationSec.coerceAtLeast(0),
            callType = if (CallType.isValid(row.callType)) row.callType else "unknown",
            disposition = row.disposition,
            notes = row.notes?.trim()?.takeIf { it.isNotEmpty() },
            // A callback row without followupAt is held back by isUploadable(), not here.
            followupAt = row.followupAt?.let { TimeFmt.toIso8601(it) },
            sentiment = row.sentiment,
            contactName = row.contactName?.trim()?.takeIf { it.isNotEmpty() },
            outcomeDetail = row.outcomeDetail?.trim()?.takeIf { it.isNotEmpty() },
            deviceModel = row.deviceModel,
            appVersion = row.appVersion,
            networkType = row.networkType,
            reason = row.reason?.trim()?.takeIf { it.isNotEmpty() },
            direction = row.direction?.takeIf { CallDirection.isValid(it) },
            // null (not {}) when a row carries no typed fields.
            typedFields = map,
            isPractice = if (row.isPractice) true else null,
        )
    }

    /**
     * JSON numbers decode to Double; whole values are narrowed to Long. Fractional values stay
     * Double, and magnitudes beyond 2^53 keep Double rather than risking a silent precision loss.
     */
    private fun narrowIntegralNumber(value: Any?): Any? {
        if (value !is Double) return value
        // A Double beyond 2^53 in magnitude is always a whole number but may not be the exact
        // value that was sent, and toLong() saturates past Long's range, so such values stay
        // Double. Infinity is caught here too; NaN passes this check but fails the round trip
        // below.
        if (value < -EXACT_INTEGRAL_DOUBLE_LIMIT || value > EXACT_INTEGRAL_DOUBLE_LIMIT) return value
        val asLong = value.toLong()
        // The round trip keeps fractions as Double: 3.0 becomes 3L, but 3.5.toLong() is 3, 3.0 !=
        // 3.5, so 3.5 stays Double.
        return if (asLong.toDouble() == value) asLong else value
    }

    /**
     * 2^53 = 9,007,199,254,740,992, the largest range in which a Double holds every integer
     * exactly.
     */
    private const val EXACT_INTEGRAL_DOUBLE_LIMIT = 9_007_199_254_740_992.0 // 2^53

    /**
     * Output order matches input order, one DTO per row.
     */
    fun toDtos(rows: List<PendingAttempt>): List<AttemptV2Dto> = rows.map { toDto(it) }

    // ---- Caller event bus --------------------------------------------------------------------

    /** Local event row → wire body, with the stored payload JSON decoded back to a map. */
    fun toDto(row: CallerEventEntity, moshi: Moshi): CallerEventDto =
        CallerEventDto(
            uuid = row.uuid,
            type = row.type,
            at = TimeFmt.toIso8601(row.at),
            payload = decodeJson(moshi, row.payloadJson),
        )

    /**
     * A payload that fails to decode becomes null for that event; the batch is still built.
     */
    fun toEventDtos(rows: List<CallerEventEntity>, moshi: Moshi): List<CallerEventDto> = rows.map { toDto(it, moshi) }

    // ---- Tenant pack ------------------------------------------------------------------------

    /**
     * Wire DTO → the single local row (id 1). Code and name are trimmed (blank → null), a missing
     * version becomes 0, and each sub-tree is encoded to its own JSON column; empty maps are
     * stored as null.
     */
    fun toEntity(dto: PackDto, moshi: Moshi, now: Long): PackEntity =
        PackEntity(
            id = 1,
            code = dto.code?.trim()?.takeIf { it.isNotEmpty() },
            name = dto.name?.trim()?.takeIf { it.isNotEmpty() },
            version = dto.version ?: 0,
            terminologyJson = encodeJson(moshi, dto.terminology?.takeIf { it.isNotEmpty() }),
            reasonsJson = encodeJson(moshi, dto.outcomeReasons?.takeIf { it.isNotEmpty() }),
            reasonsByCampaignJson = encodeReasonsByCampaign(moshi, dto.outcomeReasonsByCampaign),
            quickPicksJson = encodeList(moshi, QuickPickDto::class.java, dto.quickPicks),
            typedFieldsJson = encodeList(moshi, TypedFieldDto::class.java, dto.typedFields),
            conversionJson = dto.conversion?.let { c -> runCatching { moshi.adapter(ConversionDto::class.java).toJson(c) }.getOrNull() },
            updatedAt = now,
        )

    /** Single local row → the device-consumed pack, or null if it cannot be rebuilt. */
    fun toPack(row: PackEntity, moshi: Moshi): PackDto? =
        runCatching {
            // Each decoder already turns bad JSON into null; any throw while rebuilding still
            // yields null for the whole pack.
            PackDto(
                code = row.code,
                name = row.name,
                version = row.version,
                terminologyRaw = decodeStringMap(moshi, row.terminologyJson),
                outcomeReasonsRaw = decodeReasons(moshi, row.reasonsJson),
                quickPicks = decodeList(moshi, QuickPickDto::class.java, row.quickPicksJson),
                typedFields = decodeList(moshi, TypedFieldDto::class.java, row.typedFieldsJson),
                conversion = decodeConversion(moshi, row.conversionJson),
                outcomeReasonsByCampaignRaw = decodeReasonsByCampaign(moshi, row.reasonsByCampaignJson),
            )
        }.getOrNull()

    /** Calendar wire DTO → the single local row (id 1); blank strings become null. */
    fun toEntity(dto: CalendarDto, moshi: Moshi, now: Long): CalendarEntity =
        CalendarEntity(
            id = 1,
            tz = dto.tz?.trim()?.takeIf { it.isNotEmpty() },
            shiftStart = dto.shift?.start?.trim()?.takeIf { it.isNotEmpty() },
            shiftEnd = dto.shift?.end?.trim()?.takeIf { it.isNotEmpty() },
            weeklyOffJson = encodeList(moshi, Int::class.javaObjectType, dto.shift?.weeklyOff),
            holidaysJson = encodeList(moshi, String::class.java, dto.holidays),
            updatedAt = now,
        )

    // ---- Pack/calendar JSON helpers ----------------------------------------------------------

    private fun <T> encodeList(
        moshi: Moshi,
        element: Class<T>,
        list: List<T>?,
    ): String? {
        // Only null maps to null; an empty list encodes as [], unlike the empty maps that toEntity
        // stores as null.
        if (list == null) return null
        // Any encoding failure yields null for that column.
        return runCatching { moshi.adapter<Any>(Types.newParameterizedType(List::class.java, element)).toJson(list) }.getOrNull()
    }

    /** JSON String → List<T>, or null on absent/corrupt input — never crashes a caller. */
    fun <T> decodeList(
        moshi: Moshi,
        element: Class<T>,
        json: String?,
    ): List<T>? {
        if (json.isNullOrBlank()) return null
        // Lenient parsing; blank or corrupt input yields null.
        return runCatching { moshi.adapter<List<T>>(Types.newParameterizedType(List::class.java, element)).lenient().fromJson(json) }.getOrNull()
    }

    private fun encodeReasonsByCampaign(
        moshi: Moshi,
        map: Map<String, Map<String, List<OutcomeReasonDto>>>?,
    ): String? {
        // An empty map is stored as null, matching the other pack map columns.
        if (map == null || map.isEmpty()) return null
        // An encoding failure yields null for this column.
        return runCatching { moshi.adapter<Any>(REASONS_BY_CAMPAIGN_TYPE).toJson(map) }.getOrNull()
    }

    private fun decodeStringMap(
        moshi: Moshi,
        json: String?,
    ): Map<String, String>? {
        // Blank input is treated as absent; corrupt input yields null.
        if (json.isNullOrBlank()) return null
        return runCatching {
            moshi.adapter<Map<String, String>>(STRING_MAP_TYPE).lenient().fromJson(json)
        }.getOrNull()
    }

    private fun decodeReasons(
        moshi: Moshi,
        json: String?,
    ): Map<String, List<OutcomeReasonDto>>? {
        // Blank input is treated as absent; corrupt input yields null.
        if (json.isNullOrBlank()) return null
        return runCatching {
            moshi.adapter<Map<String, List<OutcomeReasonDto>>>(REASONS_TYPE).lenient().fromJson(json)
        }.getOrNull()
    }

    private fun decodeReasonsByCampaign(
        moshi: Moshi,
        json: String?,
    ): Map<String, Map<String, List<OutcomeReasonDto>>>? {
        // Blank input is treated as absent; corrupt input yields null.
        if (json.isNullOrBlank()) return null
        return runCatching {
            moshi.adapter<Map<String, Map<String, List<OutcomeReasonDto>>>>(REASONS_BY_CAMPAIGN_TYPE)
                .lenient()
                .fromJson(json)
        }.getOrNull()
    }

    private fun decodeConversion(
        moshi: Moshi,
        json: String?,
    ): ConversionDto? {
        // Blank input is treated as absent; corrupt input yields null.
        if (json.isNullOrBlank()) return null
        return runCatching { moshi.adapter(ConversionDto::class.java).lenient().fromJson(json) }.getOrNull()
    }

    // ---- One-way call-log activity mirror ----------------------------------------------------

    /** Local activity row → wire body, with the stored meta JSON decoded back to a map. */
    fun toDto(
        row: ActivityEntity,
        moshi: Moshi,
    ): ActivityDto =
        ActivityDto(
            uuid = row.uuid,
            type = row.type,
            leadId = row.leadId,
            occurredAt = TimeFmt.toIso8601(row.occurredAt),
            meta = decodeJson(moshi, row.metaJson),
        )

    /**
     * A meta that fails to decode becomes null for that row; the batch is still built.
     */
    fun toActivityDtos(
        rows: List<ActivityEntity>,
        moshi: Moshi,
    ): List<ActivityDto> = rows.map { toDto(it, moshi) }

    /**
     * matches() tests the whole string, so the pattern needs no anchors.
     */
    private val WIRE_UUID =
        Regex("[0-9a-f]{8}-[0-9a-f]{4}-[1-8][0-9a-f]{3}-[89ab][0-9a-f]{3}-[0-9a-f]{12}")

    /** Lowercase hyphenated UUID with version 1–8 and variant 8/9/a/b. */
    fun isWireUuid(id: String?): Boolean = id != null && WIRE_UUID.matches(id)

    // ---- Notification read-state upload ------------------------------------------------

    /**
     * A local read is uploadable only when the row has been read and its id is a wire uuid;
     * rows keyed by a "srv:" fallback or any other non-uuid id are skipped.
     */
    fun toReadDto(row: NotificationEntity): NotificationReadDto? {
        // Unread rows have nothing to upload.
        val readAt = row.readAt ?: return null
        // The regex must match the whole id, so "srv:42" and upper-case uuids are rejected and
        // never uploaded.
        if (!isWireUuid(row.id)) return null
        return NotificationReadDto(
            uuid = row.id,
            id = row.serverId,
            readAt = TimeFmt.toIso8601(readAt),
        )
    }

    /**
     * Unread rows and rows without a wire uuid are dropped, so the result can be shorter than the
     * input.
     */
    fun toReadDtos(rows: List<NotificationEntity>): List<NotificationReadDto> = rows.mapNotNull { toReadDto(it) }
}
