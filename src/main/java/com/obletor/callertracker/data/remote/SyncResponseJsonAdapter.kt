/*
 * Converts the sync endpoint's JSON object to and from SyncResponse with Moshi. It uses one
 * delegate adapter per property type, each resolved once from the Moshi instance at construction.
 * Reading sends each name through the options table, hands the value to its delegate, and records
 * in a bit mask which defaulted properties were present. Once the object closes, the mask chooses
 * between calling the SyncResponse constructor directly and calling its synthetic defaults
 * constructor through reflection, whose lookup is cached in constructorRef. Writing emits every
 * property under its JSON name in one fixed order.
 */
package com.obletor.callertracker.data.remote

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

class SyncResponseJsonAdapter(
    moshi: Moshi,
) : JsonAdapter<SyncResponse>() {
    /**
     * Order matters here: selectName returns the index of the matched name, and both the when
     * branches and the mask bits in fromJson are keyed by that index. Inserting or reordering a
     * name would shift every branch after it. The JSON name campaigns feeds the campaignsRaw
     * property.
     */
    private val options: JsonReader.Options = JsonReader.Options.of("ok", "server_time",
        "config_version", "leads", "followups", "notifications", "note_templates", "campaigns",
        "attempts", "deleted_ids", "pack", "calendar", "wipe", "dead_man_days", "my_figures",
        "talk_target_min", "error")

    /**
     * Adapter for the required ok flag, and the only delegate whose result fromJson checks for
     * null.
     */
    private val booleanAdapter: JsonAdapter<Boolean> = moshi.adapter(Boolean::class.javaPrimitiveType,
        emptySet(), "ok")

    private val nullableStringAdapter: JsonAdapter<String?> = moshi.adapter(String::class.java,
        emptySet(), "serverTime")

    /**
     * Shared by configVersion, deadManDays and talkTargetMin. The boxed Int type lets a JSON null
     * come back as a null property.
     */
    private val nullableIntAdapter: JsonAdapter<Int?> = moshi.adapter(Int::class.javaObjectType,
        emptySet(), "configVersion")

    /**
     * List adapters hand element conversion to whatever adapters Moshi holds for each DTO type. A
     * JSON null list yields a null property, not an empty list.
     */
    private val nullableListOfLeadV2DtoAdapter: JsonAdapter<List<LeadV2Dto>?> =
        moshi.adapter(Types.newParameterizedType(List::class.java, LeadV2Dto::class.java),
        emptySet(), "leads")

    private val nullableListOfFollowupDtoAdapter: JsonAdapter<List<FollowupDto>?> =
        moshi.adapter(Types.newParameterizedType(List::class.java, FollowupDto::class.java),
        emptySet(), "followups")

    private val nullableListOfNotificationDtoAdapter: JsonAdapter<List<NotificationDto>?> =
        moshi.adapter(Types.newParameterizedType(List::class.java, NotificationDto::class.java),
        emptySet(), "notifications")

    private val nullableListOfNoteTemplateDtoAdapter: JsonAdapter<List<NoteTemplateDto>?> =
        moshi.adapter(Types.newParameterizedType(List::class.java, NoteTemplateDto::class.java),
        emptySet(), "noteTemplates")

    private val nullableListOfCampaignDtoAdapter: JsonAdapter<List<CampaignDto>?> =
        moshi.adapter(Types.newParameterizedType(List::class.java, CampaignDto::class.java),
        emptySet(), "campaignsRaw")

    private val nullableListOfAttemptHistoryDtoAdapter: JsonAdapter<List<AttemptHistoryDto>?> =
        moshi.adapter(Types.newParameterizedType(List::class.java, AttemptHistoryDto::class.java),
        emptySet(), "attempts")

    private val nullableDeletedIdsDtoAdapter: JsonAdapter<DeletedIdsDto?> =
        moshi.adapter(DeletedIdsDto::class.java, emptySet(), "deletedIds")

    private val nullablePackDtoAdapter: JsonAdapter<PackDto?> =
        moshi.adapter(PackDto::class.java, emptySet(), "pack")

    private val nullableCalendarDtoAdapter: JsonAdapter<CalendarDto?> =
        moshi.adapter(CalendarDto::class.java, emptySet(), "calendar")

    private val nullableWipeDtoAdapter: JsonAdapter<WipeDto?> =
        moshi.adapter(WipeDto::class.java, emptySet(), "wipe")

    private val nullableMyFiguresDtoAdapter: JsonAdapter<MyFiguresDto?> =
        moshi.adapter(MyFiguresDto::class.java, emptySet(), "myFigures")

    /**
     * Caches the reflective lookup of the synthetic constructor. Volatile makes a reference
     * written by one thread visible to the others. Two threads racing on the first lookup each
     * store an equivalent constructor, so no lock is needed.
     */
    @Volatile
    private var constructorRef: Constructor<SyncResponse>? = null

    override fun toString(): String = buildString(34) {
            append("GeneratedJsonAdapter(").append("SyncResponse").append(')') }

    /**
     * Names not in options are skipped. A repeated name overwrites the earlier value, so the last
     * occurrence wins.
     */
    override fun fromJson(reader: JsonReader): SyncResponse {
        var ok: Boolean? = null
        var serverTime: String? = null
        var configVersion: Int? = null
        var leads: List<LeadV2Dto>? = null
        var followups: List<FollowupDto>? = null
        var notifications: List<NotificationDto>? = null
        var noteTemplates: List<NoteTemplateDto>? = null
        var campaignsRaw: List<CampaignDto>? = null
        var attempts: List<AttemptHistoryDto>? = null
        var deletedIds: DeletedIdsDto? = null
        var pack: PackDto? = null
        var calendar: CalendarDto? = null
        var wipe: WipeDto? = null
        var deadManDays: Int? = null
        var myFigures: MyFiguresDto? = null
        var talkTargetMin: Int? = null
        var error: String? = null
        // Starts with every bit set. Each defaulted property that appears clears the bit at its
        // options index, so a clear bit n means property n was present, even when its value was
        // JSON null. Bit 0 is never cleared because ok has no default, and bits 17 and above
        // always stay set.
        var mask0 = -1
        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                -1 -> {
                    // Unknown name, skip it.
                    reader.skipName()
                    reader.skipValue()
                }
                0 -> {
                    // ok is not tracked in mask0. A missing ok is only reported after the object
                    // closes, when the constructor arguments are built.
                    ok = booleanAdapter.fromJson(reader) ?:
                            throw Util.unexpectedNull("ok", "ok", reader)
                }
                1 -> {
                    serverTime = nullableStringAdapter.fromJson(reader)
                    // Clearing bit 1 tells the defaults constructor to use this value, including
                    // an explicit null, instead of the property's default.
                    mask0 = mask0 and 0x00000002.inv()
                }
                2 -> {
                    configVersion = nullableIntAdapter.fromJson(reader)
                    mask0 = mask0 and 0x00000004.inv()
                }
                3 -> {
                    leads = nullableListOfLeadV2DtoAdapter.fromJson(reader)
                    mask0 = mask0 and 0x00000008.inv()
                }
                4 -> {
                    followups = nullableListOfFollowupDtoAdapter.fromJson(reader)
                    mask0 = mask0 and 0x00000010.inv()
                }
                5 -> {
                    notifications = nullableListOfNotificationDtoAdapter.fromJson(reader)
                    mask0 = mask0 and 0x00000020.inv()
                }
                6 -> {
                    noteTemplates = nullableListOfNoteTemplateDtoAdapter.fromJson(reader)
                    mask0 = mask0 and 0x00000040.inv()
                }
                7 -> {
                    campaignsRaw = nullableListOfCampaignDtoAdapter.fromJson(reader)
                    mask0 = mask0 and 0x00000080.inv()
                }
                8 -> {
                    attempts = nullableListOfAttemptHistoryDtoAdapter.fromJson(reader)
                    mask0 = mask0 and 0x00000100.inv()
                }
                9 -> {
                    deletedIds = nullableDeletedIdsDtoAdapter.fromJson(reader)
                    mask0 = mask0 and 0x00000200.inv()
                }
                10 -> {
                    pack = nullablePackDtoAdapter.fromJson(reader)
                    mask0 = mask0 and 0x00000400.inv()
                }
                11 -> {
                    calendar = nullableCalendarDtoAdapter.fromJson(reader)
                    mask0 = mask0 and 0x00000800.inv()
                }
                12 -> {
                    wipe = nullableWipeDtoAdapter.fromJson(reader)
                    mask0 = mask0 and 0x00001000.inv()
                }
                13 -> {
                    deadManDays = nullableIntAdapter.fromJson(reader)
                    mask0 = mask0 and 0x00002000.inv()
                }
                14 -> {
                    myFigures = nullableMyFiguresDtoAdapter.fromJson(reader)
                    mask0 = mask0 and 0x00004000.inv()
                }
                15 -> {
                    talkTargetMin = nullableIntAdapter.fromJson(reader)
                    // 0xFFFF7FFF equals 0x00008000.inv(), so this clears bit 15 just like the
                    // pattern above. The literal exceeds Int range and is typed Long in Kotlin,
                    // hence toInt(). The next case does the same for bit 16.
                    mask0 = mask0 and 0xFFFF7FFF.toInt()
                }
                16 -> {
                    error = nullableStringAdapter.fromJson(reader)
                    mask0 = mask0 and 0xFFFEFFFF.toInt()
                }
            }
        }
        reader.endObject()
        // 0xFFFE0001 means bits 1 through 16 are all clear, that is, every property except ok
        // appeared in the JSON and no default is needed. Example: for {"ok":true,"leads":[]} mask0
        // ends as 0xFFFFFFF7, which does not match, so the reflective path runs with only ok and
        // leads taken from the JSON.
        if (mask0 == 0xFFFE0001.toInt()) {
            // All parameters with defaults are set, invoke the constructor directly
            return SyncResponse(
                ok = ok ?: throw Util.missingProperty("ok", "ok", reader),
                serverTime = serverTime,
                configVersion = configVersion,
                leads = leads,
                followups = followups,
                notifications = notifications,
                noteTemplates = noteTemplates,
                campaignsRaw = campaignsRaw,
                attempts = attempts,
                deletedIds = deletedIds,
                pack = pack,
                calendar = calendar,
                wipe = wipe,
                deadManDays = deadManDays,
                myFigures = myFigures,
                talkTargetMin = talkTargetMin,
                error = error
            )
        } else {
            // Reflectively invoke the synthetic defaults constructor
            @Suppress("UNCHECKED_CAST")
            val localConstructor: Constructor<SyncResponse> = this.constructorRef ?:
                    SyncResponse::class.java.getDeclaredConstructor(Boolean::class.javaPrimitiveType,
                        String::class.java, Int::class.javaObjectType, List::class.java,
                        List::class.java, List::class.java, List::class.java, List::class.java,
                        List::class.java, DeletedIdsDto::class.java, PackDto::class.java,
                        CalendarDto::class.java, WipeDto::class.java, Int::class.javaObjectType,
                        MyFiguresDto::class.java, Int::class.javaObjectType, String::class.java,
                        List::class.java, Int::class.javaPrimitiveType,
                        Util.DEFAULT_CONSTRUCTOR_MARKER).also {
                            // Stores the found constructor, so later reads that lack some
                            // properties skip the getDeclaredConstructor lookup.
                            this.constructorRef = it }
            // Arguments follow the synthetic constructor's order: the 17 JSON-backed values, then
            // null for an 18th List parameter that has no JSON name, then mask0, then null for the
            // marker. Bit 17 of mask0 is never cleared, so that 18th parameter always takes its
            // default. Any change to SyncResponse's constructor must be mirrored in both the
            // lookup types and this call.
            return localConstructor.newInstance(
                ok ?: throw Util.missingProperty("ok", "ok", reader),
                serverTime,
                configVersion,
                leads,
                followups,
                notifications,
                noteTemplates,
                campaignsRaw,
                attempts,
                deletedIds,
                pack,
                calendar,
                wipe,
                deadManDays,
                myFigures,
                talkTargetMin,
                error,
                null,
                mask0,
                null
            )
        }
    }

    /**
     * Writes all 17 properties in options order whatever their values. Null properties go out as
     * JSON null, and whether their names are kept then depends on the writer's serializeNulls
     * setting.
     */
    override fun toJson(writer: JsonWriter, value: SyncResponse?) {
        if (value == null) {
            // Only non-null values are accepted here; nullable use goes through Moshi's nullSafe()
            // wrapper, which handles null before this method is reached.
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("ok")
        booleanAdapter.toJson(writer, value.ok)
        writer.name("server_time")
        nullableStringAdapter.toJson(writer, value.serverTime)
        writer.name("config_version")
        nullableIntAdapter.toJson(writer, value.configVersion)
        writer.name("leads")
        nullableListOfLeadV2DtoAdapter.toJson(writer, value.leads)
        writer.name("followups")
        nullableListOfFollowupDtoAdapter.toJson(writer, value.followups)
        writer.name("notifications")
        nullableListOfNotificationDtoAdapter.toJson(writer, value.notifications)
        writer.name("note_templates")
        nullableListOfNoteTemplateDtoAdapter.toJson(writer, value.noteTemplates)
        writer.name("campaigns")
        // campaignsRaw goes back out under the name campaigns, matching the name it is read from.
        nullableListOfCampaignDtoAdapter.toJson(writer, value.campaignsRaw)
        writer.name("attempts")
        nullableListOfAttemptHistoryDtoAdapter.toJson(writer, value.attempts)
        writer.name("deleted_ids")
        nullableDeletedIdsDtoAdapter.toJson(writer, value.deletedIds)
        writer.name("pack")
        nullablePackDtoAdapter.toJson(writer, value.pack)
        writer.name("calendar")
        nullableCalendarDtoAdapter.toJson(writer, value.calendar)
        writer.name("wipe")
        nullableWipeDtoAdapter.toJson(writer, value.wipe)
        writer.name("dead_man_days")
        nullableIntAdapter.toJson(writer, value.deadManDays)
        writer.name("my_figures")
        nullableMyFiguresDtoAdapter.toJson(writer, value.myFigures)
        writer.name("talk_target_min")
        nullableIntAdapter.toJson(writer, value.talkTargetMin)
        writer.name("error")
        nullableStringAdapter.toJson(writer, value.error)
        writer.endObject()
    }
}
