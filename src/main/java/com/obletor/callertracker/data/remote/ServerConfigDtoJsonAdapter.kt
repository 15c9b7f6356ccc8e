/*
 * Converts ServerConfigDto to and from JSON through Moshi, mapping fourteen snake_case keys onto
 * the DTO's properties. fromJson walks the object once and hands each recognised key's value to a
 * per-type delegate adapter, which it gets from the Moshi instance at construction. It records
 * which keys appeared by clearing one bit per key in mask0. When all fourteen were seen it calls
 * the Kotlin constructor directly; otherwise it passes the mask to the reflective default-argument
 * constructor, so absent properties take their declared defaults. toJson writes the same fourteen
 * keys and never emits the DTO's fifteenth constructor property.
 */
package com.obletor.callertracker.data.remote

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

class ServerConfigDtoJsonAdapter(
    moshi: Moshi
) : JsonAdapter<ServerConfigDto>() {
    public override fun toString(): String = "GeneratedJsonAdapter(ServerConfigDto)"

    /**
     * Key order here defines the index that selectName returns, so index n must match when-branch
     * n and bit n of mask0. A new key needs a new branch, a new bit and a new all-present constant
     * below.
     */
    private val options: JsonReader.Options = JsonReader.Options.of("config_version", "daily_target", "shift_start",
            "shift_end", "campaigns", "note_templates", "dispositions", "call_types", "lead_statuses",
            "followup_statuses", "pack", "calendar", "dead_man_days", "talk_target_min")

    /**
     * Only config_version uses this non-null delegate; the other Int keys share
     * nullableIntAdapter, and the three string-list keys share nullableListOfStringAdapter.
     */
    private val intAdapter: JsonAdapter<Int> = moshi.adapter(Int::class.java, emptySet(), "configVersion")

    private val nullableIntAdapter: JsonAdapter<Int?> = moshi.adapter(Int::class.javaObjectType, emptySet(),
            "dailyTarget")

    private val nullableStringAdapter: JsonAdapter<String?> = moshi.adapter(String::class.java, emptySet(),
            "shiftStart")

    private val nullableListOfCampaignDtoAdapter: JsonAdapter<List<CampaignDto>?> =
            moshi.adapter(Types.newParameterizedType(List::class.java, CampaignDto::class.java), emptySet(),
            "campaignsRaw")

    private val nullableListOfNoteTemplateDtoAdapter: JsonAdapter<List<NoteTemplateDto>?> =
            moshi.adapter(Types.newParameterizedType(List::class.java, NoteTemplateDto::class.java), emptySet(),
            "noteTemplates")

    private val nullableListOfDispositionDtoAdapter: JsonAdapter<List<DispositionDto>?> =
            moshi.adapter(Types.newParameterizedType(List::class.java, DispositionDto::class.java), emptySet(),
            "dispositions")

    private val nullableListOfStringAdapter: JsonAdapter<List<String>?> = moshi.adapter(Types.newParameterizedType(
            List::class.java, String::class.java), emptySet(), "callTypes")

    private val nullablePackDtoAdapter: JsonAdapter<PackDto?> = moshi.adapter(PackDto::class.java, emptySet(), "pack")

    private val nullableCalendarDtoAdapter: JsonAdapter<CalendarDto?> = moshi.adapter(CalendarDto::class.java,
            emptySet(), "calendar")

    @Volatile
    private var constructorRef: Constructor<ServerConfigDto>? = null

    public override fun fromJson(reader: JsonReader): ServerConfigDto {
        // This 0 reaches the constructor but is discarded whenever bit 0 is still set, that is,
        // when config_version was absent.
        var configVersion: Int = 0
        // Each cleared bit marks a key that was present; set bits fall back to the constructor defaults.
        var mask0 = -1

        var dailyTarget: Int? = null
        var shiftStart: String? = null
        var shiftEnd: String? = null
        var campaignsRaw: List<CampaignDto>? = null
        var noteTemplates: List<NoteTemplateDto>? = null
        var dispositions: List<DispositionDto>? = null
        var callTypes: List<String>? = null
        var leadStatuses: List<String>? = null
        var followupStatuses: List<String>? = null
        var pack: PackDto? = null
        var calendar: CalendarDto? = null
        var deadManDays: Int? = null
        var talkTargetMin: Int? = null
        reader.beginObject()
        while (reader.hasNext()) {
          // selectName returns the key's index in options, or -1 for an unlisted name, which it
          // leaves unconsumed, hence skipName before skipValue. A key repeated in the JSON is read
          // again and its later value wins; its bit is already clear.
          when (reader.selectName(this.options)) {
            0 -> {
                // An explicit JSON null here throws a JsonDataException from unexpectedNull
                // instead of yielding 0, while a missing key falls back to the constructor
                // default.
                configVersion = this.intAdapter.fromJson(reader) ?: throw Util.unexpectedNull("configVersion",
                        "config_version", reader)
                // Clears bit 0; each later branch clears bit n for index n, e.g. index 4
                // (campaigns) ands with 0xffffffef to clear bit 4.
                mask0 = mask0 and 0xfffffffe.toInt()
            }
            1 -> {
                dailyTarget = this.nullableIntAdapter.fromJson(reader)
                mask0 = mask0 and 0xfffffffd.toInt()
            }
            2 -> {
                shiftStart = this.nullableStringAdapter.fromJson(reader)
                mask0 = mask0 and 0xfffffffb.toInt()
            }
            3 -> {
                shiftEnd = this.nullableStringAdapter.fromJson(reader)
                mask0 = mask0 and 0xfffffff7.toInt()
            }
            4 -> {
                campaignsRaw = this.nullableListOfCampaignDtoAdapter.fromJson(reader)
                mask0 = mask0 and 0xffffffef.toInt()
            }
            5 -> {
                noteTemplates = this.nullableListOfNoteTemplateDtoAdapter.fromJson(reader)
                mask0 = mask0 and 0xffffffdf.toInt()
            }
            6 -> {
                dispositions = this.nullableListOfDispositionDtoAdapter.fromJson(reader)
                mask0 = mask0 and 0xffffffbf.toInt()
            }
            7 -> {
                callTypes = this.nullableListOfStringAdapter.fromJson(reader)
                mask0 = mask0 and 0xffffff7f.toInt()
            }
            8 -> {
                leadStatuses = this.nullableListOfStringAdapter.fromJson(reader)
                mask0 = mask0 and 0xfffffeff.toInt()
            }
            9 -> {
                followupStatuses = this.nullableListOfStringAdapter.fromJson(reader)
                mask0 = mask0 and 0xfffffdff.toInt()
            }
            10 -> {
                pack = this.nullablePackDtoAdapter.fromJson(reader)
                mask0 = mask0 and 0xfffffbff.toInt()
            }
            11 -> {
                calendar = this.nullableCalendarDtoAdapter.fromJson(reader)
                mask0 = mask0 and 0xfffff7ff.toInt()
            }
            12 -> {
                deadManDays = this.nullableIntAdapter.fromJson(reader)
                mask0 = mask0 and 0xffffefff.toInt()
            }
            13 -> {
                talkTargetMin = this.nullableIntAdapter.fromJson(reader)
                mask0 = mask0 and 0xffffdfff.toInt()
            }
            -1 -> {
                // Unknown name, skip
                reader.skipName()
                // Discards the value however deeply nested, so unknown keys are ignored unless the
                // reader is set to fail on them.
                reader.skipValue()
            }
          }
        }
        reader.endObject()
        // 0xffffc000 has exactly the low 14 bits clear, one per key, so this matches only when
        // every key appeared. Example: JSON with only config_version and campaigns leaves mask0 at
        // 0xffffffee, so control falls through to the reflective path.
        if (mask0 == 0xffffc000.toInt()) {
            // All keys were present; only the property not read from JSON keeps its default.
            val result = ServerConfigDto(
                configVersion = configVersion,
                dailyTarget = dailyTarget,
                shiftStart = shiftStart,
                shiftEnd = shiftEnd,
                campaignsRaw = campaignsRaw,
                noteTemplates = noteTemplates,
                dispositions = dispositions,
                callTypes = callTypes,
                leadStatuses = leadStatuses,
                followupStatuses = followupStatuses,
                pack = pack,
                calendar = calendar,
                deadManDays = deadManDays,
                talkTargetMin = talkTargetMin,
            )
            return result
        }
        // The parameter types mirror the default-argument constructor: the fifteen properties in
        // declaration order, including a List not read from JSON, then the int bitmask and the
        // marker. Changing the DTO's properties or their order makes this lookup throw
        // NoSuchMethodException.
        val localConstructor = this.constructorRef ?: ServerConfigDto::class.java.getDeclaredConstructor(
            Int::class.javaPrimitiveType, Int::class.javaObjectType, String::class.java, String::class.java,
            List::class.java, List::class.java, List::class.java, List::class.java, List::class.java,
            List::class.java, PackDto::class.java, CalendarDto::class.java, Int::class.javaObjectType,
            Int::class.javaObjectType, List::class.java, Int::class.javaPrimitiveType,
            Util.DEFAULT_CONSTRUCTOR_MARKER)
        .also { this.constructorRef = it }
        // The null for the fifteenth property is ignored because bit 14 is never cleared, so that
        // property takes its default. Bits still set for absent keys do the same for their
        // arguments.
        return localConstructor.newInstance(
            configVersion,
            dailyTarget,
            shiftStart,
            shiftEnd,
            campaignsRaw,
            noteTemplates,
            dispositions,
            callTypes,
            leadStatuses,
            followupStatuses,
            pack,
            calendar,
            deadManDays,
            talkTargetMin,
            null,
            mask0,
            null
        )
    }

    /**
     * Writes the fourteen keys in options order and passes nulls on to the nullable delegates. The
     * fifteenth property is not written, so reading the output back gives it only its default.
     */
    public override fun toJson(writer: JsonWriter, value_: ServerConfigDto?) {
        if (value_ == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("config_version")
        this.intAdapter.toJson(writer, value_.configVersion)
        writer.name("daily_target")
        this.nullableIntAdapter.toJson(writer, value_.dailyTarget)
        writer.name("shift_start")
        this.nullableStringAdapter.toJson(writer, value_.shiftStart)
        writer.name("shift_end")
        this.nullableStringAdapter.toJson(writer, value_.shiftEnd)
        writer.name("campaigns")
        this.nullableListOfCampaignDtoAdapter.toJson(writer, value_.campaignsRaw)
        writer.name("note_templates")
        this.nullableListOfNoteTemplateDtoAdapter.toJson(writer, value_.noteTemplates)
        writer.name("dispositions")
        this.nullableListOfDispositionDtoAdapter.toJson(writer, value_.dispositions)
        writer.name("call_types")
        this.nullableListOfStringAdapter.toJson(writer, value_.callTypes)
        writer.name("lead_statuses")
        this.nullableListOfStringAdapter.toJson(writer, value_.leadStatuses)
        writer.name("followup_statuses")
        this.nullableListOfStringAdapter.toJson(writer, value_.followupStatuses)
        writer.name("pack")
        this.nullablePackDtoAdapter.toJson(writer, value_.pack)
        writer.name("calendar")
        this.nullableCalendarDtoAdapter.toJson(writer, value_.calendar)
        writer.name("dead_man_days")
        this.nullableIntAdapter.toJson(writer, value_.deadManDays)
        writer.name("talk_target_min")
        this.nullableIntAdapter.toJson(writer, value_.talkTargetMin)
        writer.endObject()
    }
}
