/*
 * Converts between the JSON object of a lead context reply and LeadContextResponse, mapping
 * snake_case keys such as server_time and attempt_summary to the Kotlin properties. Each key is
 * read through a delegate adapter taken from the Moshi instance once, at construction, and several
 * delegates serve more than one property. fromJson gathers values into locals and records in a bit
 * mask which optional keys appeared. It then builds the object through the primary constructor
 * when every optional key was seen, or through a cached default-filling constructor otherwise.
 * toJson writes all fifteen keys back in a fixed order.
 */
package com.obletor.callertracker.data.remote

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

class LeadContextResponseJsonAdapter(moshi: Moshi) : JsonAdapter<LeadContextResponse>() {
    /**
     * Key order here fixes the indexes that selectName returns in fromJson, so index 0 is ok and
     * 14 is error; inserting or reordering a name shifts every case below.
     */
    private val options: JsonReader.Options = JsonReader.Options.of("ok",
            "server_time", "config_version", "lead", "last_note", "followup", "attempt_summary",
            "best_time_to_reach", "timeline", "custom", "custom_fields", "campaign", "script",
            "callable", "error")

    /**
     * fromJson turns a null from this delegate into an unexpectedNull error rather than storing
     * it.
     */
    private val booleanAdapter: JsonAdapter<Boolean> = moshi.adapter(Boolean::class.java, emptySet(),
            "ok")

    /**
     * Shared by server_time, best_time_to_reach, script and error, so a change to this delegate
     * affects all four.
     */
    private val nullableStringAdapter: JsonAdapter<String?> =
            moshi.adapter(String::class.java, emptySet(), "serverTime")

    private val nullableIntAdapter: JsonAdapter<Int?> = moshi.adapter(Int::class.javaObjectType,
            emptySet(), "configVersion")

    private val nullableLeadV2DtoAdapter: JsonAdapter<LeadV2Dto?> =
            moshi.adapter(LeadV2Dto::class.java, emptySet(), "lead")

    private val nullableLastNoteDtoAdapter: JsonAdapter<LastNoteDto?> =
            moshi.adapter(LastNoteDto::class.java, emptySet(), "lastNote")

    private val nullableFollowupDtoAdapter: JsonAdapter<FollowupDto?> =
            moshi.adapter(FollowupDto::class.java, emptySet(), "followupRaw")

    private val nullableAttemptSummaryDtoAdapter: JsonAdapter<AttemptSummaryDto?> =
            moshi.adapter(AttemptSummaryDto::class.java, emptySet(), "attemptSummary")

    private val nullableListOfAttemptHistoryDtoAdapter: JsonAdapter<List<AttemptHistoryDto>?> =
            moshi.adapter(Types.newParameterizedType(List::class.java,
            AttemptHistoryDto::class.java), emptySet(), "timelineRaw")

    /**
     * One map delegate serves both custom and custom_fields; values are untyped, so nested content
     * arrives as Moshi's generic maps, lists and primitives.
     */
    private val nullableMapOfStringNullableAnyAdapter: JsonAdapter<Map<String, Any?>?> =
            moshi.adapter(Types.newParameterizedType(Map::class.java, String::class.java,
            Any::class.java), emptySet(), "custom")

    private val nullableCampaignDtoAdapter: JsonAdapter<CampaignDto?> =
            moshi.adapter(CampaignDto::class.java, emptySet(), "campaignRaw")

    private val nullableCallableDtoAdapter: JsonAdapter<CallableDto?> =
            moshi.adapter(CallableDto::class.java, emptySet(), "callable")

    /**
     * Lazily filled cache of the default-filling constructor; Volatile makes a value stored by one
     * thread visible to others, and concurrent first calls each look up the same constructor.
     */
    @Volatile
    private var constructorRef: Constructor<LeadContextResponse>? = null

    override fun toString(): String = "GeneratedJsonAdapter(LeadContextResponse)"

    /**
     * Reads one object: unknown keys are skipped, a repeated key keeps its last value, and ok is
     * the only key whose absence or null value throws.
     */
    override fun fromJson(reader: JsonReader): LeadContextResponse {
        var ok: Boolean? = null
        var serverTime: String? = null
        var configVersion: Int? = null
        var lead: LeadV2Dto? = null
        var lastNote: LastNoteDto? = null
        var followupRaw: FollowupDto? = null
        var attemptSummary: AttemptSummaryDto? = null
        var bestTimeToReach: String? = null
        var timelineRaw: List<AttemptHistoryDto>? = null
        var custom: Map<String, Any?>? = null
        var customFieldsRaw: Map<String, Any?>? = null
        var campaignRaw: CampaignDto? = null
        var scriptRaw: String? = null
        var callable: CallableDto? = null
        var error: String? = null
        // Starts with every bit set; each optional key found clears the bit at its constructor
        // position, bits 1 to 14, while bit 0 for ok is never touched.
        var mask0 = -1
        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                -1 -> {
                    // Unrecognised names and their whole values, including nested objects, are
                    // consumed so the loop stays aligned with the next key.
                    reader.skipName()
                    reader.skipValue()
                }
                0 -> {
                    ok = booleanAdapter.fromJson(reader) ?: throw Util.unexpectedNull("ok", "ok",
                            reader)
                }
                1 -> {
                    serverTime = nullableStringAdapter.fromJson(reader)
                    // 0xfffffffd clears only bit 1, the serverTime position; an explicit JSON null
                    // still clears it, so null is passed instead of the property's default.
                    mask0 = mask0 and 0xfffffffd.toInt()
                }
                2 -> {
                    configVersion = nullableIntAdapter.fromJson(reader)
                    mask0 = mask0 and 0xfffffffb.toInt()
                }
                3 -> {
                    lead = nullableLeadV2DtoAdapter.fromJson(reader)
                    mask0 = mask0 and 0xfffffff7.toInt()
                }
                4 -> {
                    lastNote = nullableLastNoteDtoAdapter.fromJson(reader)
                    mask0 = mask0 and 0xffffffef.toInt()
                }
                5 -> {
                    followupRaw = nullableFollowupDtoAdapter.fromJson(reader)
                    mask0 = mask0 and 0xffffffdf.toInt()
                }
                6 -> {
                    attemptSummary = nullableAttemptSummaryDtoAdapter.fromJson(reader)
                    mask0 = mask0 and 0xffffffbf.toInt()
                }
                7 -> {
                    bestTimeToReach = nullableStringAdapter.fromJson(reader)
                    mask0 = mask0 and 0xffffff7f.toInt()
                }
                8 -> {
                    timelineRaw = nullableListOfAttemptHistoryDtoAdapter.fromJson(reader)
                    mask0 = mask0 and 0xfffffeff.toInt()
                }
                9 -> {
                    custom = nullableMapOfStringNullableAnyAdapter.fromJson(reader)
                    mask0 = mask0 and 0xfffffdff.toInt()
                }
                10 -> {
                    customFieldsRaw = nullableMapOfStringNullableAnyAdapter.fromJson(reader)
                    mask0 = mask0 and 0xfffffbff.toInt()
                }
                11 -> {
                    campaignRaw = nullableCampaignDtoAdapter.fromJson(reader)
                    mask0 = mask0 and 0xfffff7ff.toInt()
                }
                12 -> {
                    scriptRaw = nullableStringAdapter.fromJson(reader)
                    mask0 = mask0 and 0xffffefff.toInt()
                }
                13 -> {
                    callable = nullableCallableDtoAdapter.fromJson(reader)
                    mask0 = mask0 and 0xffffdfff.toInt()
                }
                14 -> {
                    error = nullableStringAdapter.fromJson(reader)
                    mask0 = mask0 and 0xffffbfff.toInt()
                }
            }
        }
        reader.endObject()
        // Clearing bits 1 through 14 from -1 leaves 0xffff8001, so this branch runs only when all
        // fourteen optional keys were present; a reply missing just timeline keeps bit 8 set and
        // takes the other path.
        if (mask0 == 0xffff8001.toInt()) {
            return LeadContextResponse(
                ok = ok ?: throw Util.missingProperty("ok", "ok", reader),
                serverTime = serverTime,
                configVersion = configVersion,
                lead = lead,
                lastNote = lastNote,
                followupRaw = followupRaw,
                attemptSummary = attemptSummary,
                bestTimeToReach = bestTimeToReach,
                timelineRaw = timelineRaw,
                custom = custom,
                customFieldsRaw = customFieldsRaw,
                campaignRaw = campaignRaw,
                scriptRaw = scriptRaw,
                callable = callable,
                error = error
            )
        } else {
            // The looked-up constructor takes the fifteen read values, five more parameters that
            // no JSON key fills, the int mask and a marker; these parameter types must match
            // LeadContextResponse's declaration exactly or getDeclaredConstructor fails.
            @Suppress("UNCHECKED_CAST")
            val localConstructor: Constructor<LeadContextResponse> = this.constructorRef ?: LeadContextResponse::class.java.getDeclaredConstructor(Boolean::class.javaPrimitiveType, String::class.java, Int::class.javaObjectType,
                LeadV2Dto::class.java, LastNoteDto::class.java, FollowupDto::class.java,
                AttemptSummaryDto::class.java, String::class.java, MutableList::class.java,
                Map::class.java, Map::class.java, CampaignDto::class.java, String::class.java,
                CallableDto::class.java, String::class.java, Map::class.java, List::class.java,
                FollowupDto::class.java, CampaignDto::class.java, String::class.java,
                Int::class.javaPrimitiveType,
                Util.DEFAULT_CONSTRUCTOR_MARKER).also { this.constructorRef = it }
            // Set mask bits tell the constructor which arguments to replace with their defaults;
            // the five trailing nulls always keep bits 15 to 19 set, so those parameters always
            // take their defaults.
            return localConstructor.newInstance(
                ok ?: throw Util.missingProperty("ok", "ok", reader),
                serverTime, configVersion, lead, lastNote, followupRaw, attemptSummary,
                bestTimeToReach, timelineRaw, custom, customFieldsRaw, campaignRaw, scriptRaw,
                callable, error, null, null, null, null, null, mask0, null)
        }
    }

    /**
     * Writes every key in one fixed order under the same JSON names fromJson reads, so the output
     * can be read back; whether null-valued keys appear depends on the writer's serializeNulls
     * setting. The five constructor parameters with no key are not written.
     */
    override fun toJson(writer: JsonWriter, value_: LeadContextResponse?) {
        if (value_ == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("ok")
        booleanAdapter.toJson(writer, value_.ok)
        writer.name("server_time")
        nullableStringAdapter.toJson(writer, value_.serverTime)
        writer.name("config_version")
        nullableIntAdapter.toJson(writer, value_.configVersion)
        writer.name("lead")
        nullableLeadV2DtoAdapter.toJson(writer, value_.lead)
        writer.name("last_note")
        nullableLastNoteDtoAdapter.toJson(writer, value_.lastNote)
        writer.name("followup")
        nullableFollowupDtoAdapter.toJson(writer, value_.followupRaw)
        writer.name("attempt_summary")
        nullableAttemptSummaryDtoAdapter.toJson(writer, value_.attemptSummary)
        writer.name("best_time_to_reach")
        nullableStringAdapter.toJson(writer, value_.bestTimeToReach)
        writer.name("timeline")
        nullableListOfAttemptHistoryDtoAdapter.toJson(writer, value_.timelineRaw)
        writer.name("custom")
        nullableMapOfStringNullableAnyAdapter.toJson(writer, value_.custom)
        writer.name("custom_fields")
        nullableMapOfStringNullableAnyAdapter.toJson(writer, value_.customFieldsRaw)
        writer.name("campaign")
        nullableCampaignDtoAdapter.toJson(writer, value_.campaignRaw)
        writer.name("script")
        nullableStringAdapter.toJson(writer, value_.scriptRaw)
        writer.name("callable")
        nullableCallableDtoAdapter.toJson(writer, value_.callable)
        writer.name("error")
        nullableStringAdapter.toJson(writer, value_.error)
        writer.endObject()
    }
}
