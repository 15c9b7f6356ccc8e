/*
 * Converts lead objects between JSON and LeadV2Dto using Moshi's streaming reader and writer.
 * fromJson matches each key against the options table by index and reads its value with one of the
 * delegate adapters built in the constructor. It also records in a bit mask which defaulted fields
 * appeared. When every such field appeared, the primary constructor is called directly; otherwise
 * a cached reflective constructor receives the mask so that absent fields keep their Kotlin
 * defaults. toJson writes the same snake_case keys in the same order, so its output read back maps
 * onto the same properties.
 */
package com.obletor.callertracker.data.remote

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

/**
 * Apart from the lazily cached constructor it holds only values fixed at construction, and the
 * Moshi passed in is used only to build the delegate adapters.
 */
class LeadV2DtoJsonAdapter(
    moshi: Moshi,
) : JsonAdapter<LeadV2Dto>() {

    @Volatile
    private var constructorRef: Constructor<LeadV2Dto>? = null

    /**
     * An index in this list is both the case value in fromJson's when and the mask bit that case
     * clears, so inserting or reordering a name means renumbering both; selectName returns -1 for
     * any key not listed.
     */
    private val options: JsonReader.Options = JsonReader.Options.of(
        "id",
        "name",
        "phone",
        "campaign",
        "campaign_id",
        "owner_id",
        "priority",
        "language",
        "city",
        "attempt_count",
        "last_attempt_at",
        "next_action_at",
        "locked_by",
        "locked_by_name",
        "locked_until",
        "status",
        "custom",
        "custom_fields",
        "updated_at",
        "heat",
        "heat_reason",
        "sla_due_at",
        "sla_breached",
        "is_sample",
        "phone_masked",
        "state",
        "final_status",
    )

    /**
     * Primitive long delegate for the required id; null is rejected where it is read, with
     * Util.unexpectedNull, and the last argument only labels the lookup in Moshi's error messages.
     */
    private val longAdapter: JsonAdapter<Long> = moshi.adapter(Long::class.javaPrimitiveType!!, emptySet(), "id")
    /**
     * Used only for phone; it comes from the same String lookup as the nullable adapter below, and
     * non-null is enforced by the ?: throw at the call site.
     */
    private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java, emptySet(), "phone")
    /**
     * Shared by every nullable string key, despite its "name" label.
     */
    private val nullableStringAdapter: JsonAdapter<String?> = moshi.adapter(String::class.java, emptySet(), "name")
    /**
     * Shared by campaign_id and owner_id; the boxed Long type lets a JSON null read as null.
     */
    private val nullableLongAdapter: JsonAdapter<Long?> = moshi.adapter(Long::class.javaObjectType, emptySet(), "campaignId")
    /**
     * Shared by priority and attempt_count.
     */
    private val nullableIntAdapter: JsonAdapter<Int?> = moshi.adapter(Int::class.javaObjectType, emptySet(), "priority")
    /**
     * Shared by custom and custom_fields; values are typed Any?, so Moshi yields generic forms
     * (maps, lists, strings, booleans, and Doubles for numbers) rather than typed values.
     */
    private val nullableCustomAdapter: JsonAdapter<Map<String, Any?>?> = moshi.adapter(
        Types.newParameterizedType(Map::class.java, String::class.java, Any::class.java),
        emptySet(),
        "custom",
    )
    /**
     * Shared by sla_breached and is_sample.
     */
    private val nullableBooleanAdapter: JsonAdapter<Boolean?> = moshi.adapter(Boolean::class.javaObjectType, emptySet(), "slaBreached")

    override fun toString(): String = "GeneratedJsonAdapter(LeadV2Dto)"

    /**
     * Reads one JSON object and consumes it entirely; a duplicated key overwrites the earlier
     * value, an unknown key is skipped with its value, and a missing id or phone throws only after
     * endObject.
     */
    override fun fromJson(reader: JsonReader): LeadV2Dto {
        var id: Long? = null
        var name: String? = null
        var phone: String? = null
        var campaign: String? = null
        var campaignId: Long? = null
        var ownerId: Long? = null
        var priority: Int? = null
        var language: String? = null
        var city: String? = null
        var attemptCount: Int? = null
        var lastAttemptAt: String? = null
        var nextActionAt: String? = null
        var lockedBy: String? = null
        var lockedByName: String? = null
        var lockedUntil: String? = null
        var status: String? = null
        var custom: Map<String, Any?>? = null
        var customFields: Map<String, Any?>? = null
        var updatedAt: String? = null
        var heat: String? = null
        var heatReason: String? = null
        var slaDueAt: String? = null
        var slaBreached: Boolean? = null
        var isSample: Boolean? = null
        var phoneMasked: String? = null
        var state: String? = null
        var finalStatus: String? = null
        // Starts with all 32 bits set, and each optional key that is read clears its bit, so a set
        // bit means the key was absent; bits 0 and 2 (id, phone) and bits 27 and above are never
        // cleared.
        var mask = -1

        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                -1 -> { reader.skipName(); reader.skipValue() }
                // An explicit JSON null for id fails here at once; a missing id is caught later as
                // a missing property.
                0 -> id = longAdapter.fromJson(reader) ?: throw Util.unexpectedNull("id", "id", reader)
                // The bit is cleared (-3 is every bit except the value 2) even when the value is
                // JSON null, so an explicit null overrides the constructor default instead of
                // falling back to it.
                1 -> { name = nullableStringAdapter.fromJson(reader); mask = mask and -3 }
                // phone clears no bit: it must be present and non-null.
                2 -> phone = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("phone", "phone", reader)
                3 -> { campaign = nullableStringAdapter.fromJson(reader); mask = mask and -9 }
                4 -> { campaignId = nullableLongAdapter.fromJson(reader); mask = mask and -17 }
                5 -> { ownerId = nullableLongAdapter.fromJson(reader); mask = mask and -33 }
                6 -> { priority = nullableIntAdapter.fromJson(reader); mask = mask and -65 }
                7 -> { language = nullableStringAdapter.fromJson(reader); mask = mask and -129 }
                8 -> { city = nullableStringAdapter.fromJson(reader); mask = mask and -257 }
                9 -> { attemptCount = nullableIntAdapter.fromJson(reader); mask = mask and -513 }
                10 -> { lastAttemptAt = nullableStringAdapter.fromJson(reader); mask = mask and -1025 }
                11 -> { nextActionAt = nullableStringAdapter.fromJson(reader); mask = mask and -2049 }
                12 -> { lockedBy = nullableStringAdapter.fromJson(reader); mask = mask and -4097 }
                13 -> { lockedByName = nullableStringAdapter.fromJson(reader); mask = mask and -8193 }
                14 -> { lockedUntil = nullableStringAdapter.fromJson(reader); mask = mask and -16385 }
                15 -> { status = nullableStringAdapter.fromJson(reader); mask = mask and -32769 }
                16 -> { custom = nullableCustomAdapter.fromJson(reader); mask = mask and -65537 }
                17 -> { customFields = nullableCustomAdapter.fromJson(reader); mask = mask and -131073 }
                18 -> { updatedAt = nullableStringAdapter.fromJson(reader); mask = mask and -262145 }
                19 -> { heat = nullableStringAdapter.fromJson(reader); mask = mask and -524289 }
                20 -> { heatReason = nullableStringAdapter.fromJson(reader); mask = mask and -1048577 }
                21 -> { slaDueAt = nullableStringAdapter.fromJson(reader); mask = mask and -2097153 }
                22 -> { slaBreached = nullableBooleanAdapter.fromJson(reader); mask = mask and -4194305 }
                23 -> { isSample = nullableBooleanAdapter.fromJson(reader); mask = mask and -8388609 }
                24 -> { phoneMasked = nullableStringAdapter.fromJson(reader); mask = mask and -16777217 }
                25 -> { state = nullableStringAdapter.fromJson(reader); mask = mask and -33554433 }
                26 -> { finalStatus = nullableStringAdapter.fromJson(reader); mask = mask and -67108865 }
            }
        }
        reader.endObject()

        // -134217723 has exactly bits 1 and 3 through 26 cleared, meaning every optional key was
        // seen; for example, an object lacking only city leaves bit 8 set, giving -134217467, so
        // the reflective branch runs. The direct call omits the last three constructor parameters,
        // which take their declared defaults.
        return if (mask == -134217723) {
            LeadV2Dto(
                id = id ?: throw Util.missingProperty("id", "id", reader),
                name = name,
                phone = phone ?: throw Util.missingProperty("phone", "phone", reader),
                campaign = campaign,
                campaignId = campaignId,
                ownerId = ownerId,
                priority = priority,
                language = language,
                city = city,
                attemptCount = attemptCount,
                lastAttemptAt = lastAttemptAt,
                nextActionAt = nextActionAt,
                lockedByRaw = lockedBy,
                lockedByName = lockedByName,
                lockedUntil = lockedUntil,
                status = status,
                custom = custom,
                customFieldsRaw = customFields,
                updatedAt = updatedAt,
                heat = heat,
                heatReason = heatReason,
                slaDueAt = slaDueAt,
                slaBreached = slaBreached,
                isSample = isSample,
                phoneMasked = phoneMasked,
                state = state,
                finalStatus = finalStatus,
            )
        } else {
            // Absent fields keep their constructor defaults; the last three
            // constructor parameters are never read from JSON.
            val constructor = this.constructorRef ?: LeadV2Dto::class.java.getDeclaredConstructor(
                Long::class.javaPrimitiveType,
                String::class.java,
                String::class.java,
                String::class.java,
                Long::class.javaObjectType,
                Long::class.javaObjectType,
                Int::class.javaObjectType,
                String::class.java,
                String::class.java,
                Int::class.javaObjectType,
                String::class.java,
                String::class.java,
                String::class.java,
                String::class.java,
                String::class.java,
                String::class.java,
                Map::class.java,
                Map::class.java,
                String::class.java,
                String::class.java,
                String::class.java,
                String::class.java,
                Boolean::class.javaObjectType,
                Boolean::class.javaObjectType,
                String::class.java,
                String::class.java,
                String::class.java,
                Map::class.java,
                Long::class.javaObjectType,
                String::class.java,
                Int::class.javaPrimitiveType,
                Util.DEFAULT_CONSTRUCTOR_MARKER,
            ).also { this.constructorRef = it }
            // The arguments must follow the getDeclaredConstructor list: 27 JSON values, then
            // three nulls whose mask bits 27 to 29 stay set so that their defaults are applied,
            // then the mask, then null for the marker.
            constructor.newInstance(
                id ?: throw Util.missingProperty("id", "id", reader),
                name,
                phone ?: throw Util.missingProperty("phone", "phone", reader),
                campaign,
                campaignId,
                ownerId,
                priority,
                language,
                city,
                attemptCount,
                lastAttemptAt,
                nextActionAt,
                lockedBy,
                lockedByName,
                lockedUntil,
                status,
                custom,
                customFields,
                updatedAt,
                heat,
                heatReason,
                slaDueAt,
                slaBreached,
                isSample,
                phoneMasked,
                state,
                finalStatus,
                null,
                null,
                null,
                mask,
                null,
            )
        }
    }

    /**
     * Writes each value under the key that fromJson reads it from, so lockedByRaw goes out as
     * locked_by and customFieldsRaw as custom_fields. The three trailing constructor parameters
     * get no key. Null values go through the nullable delegates, so whether their keys appear
     * depends on the writer's serializeNulls setting.
     */
    override fun toJson(writer: JsonWriter, value: LeadV2Dto?) {
        if (value == null) throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        writer.beginObject()
        writer.name("id"); longAdapter.toJson(writer, value.id)
        writer.name("name"); nullableStringAdapter.toJson(writer, value.name)
        writer.name("phone"); stringAdapter.toJson(writer, value.phone)
        writer.name("campaign"); nullableStringAdapter.toJson(writer, value.campaign)
        writer.name("campaign_id"); nullableLongAdapter.toJson(writer, value.campaignId)
        writer.name("owner_id"); nullableLongAdapter.toJson(writer, value.ownerId)
        writer.name("priority"); nullableIntAdapter.toJson(writer, value.priority)
        writer.name("language"); nullableStringAdapter.toJson(writer, value.language)
        writer.name("city"); nullableStringAdapter.toJson(writer, value.city)
        writer.name("attempt_count"); nullableIntAdapter.toJson(writer, value.attemptCount)
        writer.name("last_attempt_at"); nullableStringAdapter.toJson(writer, value.lastAttemptAt)
        writer.name("next_action_at"); nullableStringAdapter.toJson(writer, value.nextActionAt)
        writer.name("locked_by"); nullableStringAdapter.toJson(writer, value.lockedByRaw)
        writer.name("locked_by_name"); nullableStringAdapter.toJson(writer, value.lockedByName)
        writer.name("locked_until"); nullableStringAdapter.toJson(writer, value.lockedUntil)
        writer.name("status"); nullableStringAdapter.toJson(writer, value.status)
        writer.name("custom"); nullableCustomAdapter.toJson(writer, value.custom)
        writer.name("custom_fields"); nullableCustomAdapter.toJson(writer, value.customFieldsRaw)
        writer.name("updated_at"); nullableStringAdapter.toJson(writer, value.updatedAt)
        writer.name("heat"); nullableStringAdapter.toJson(writer, value.heat)
        writer.name("heat_reason"); nullableStringAdapter.toJson(writer, value.heatReason)
        writer.name("sla_due_at"); nullableStringAdapter.toJson(writer, value.slaDueAt)
        writer.name("sla_breached"); nullableBooleanAdapter.toJson(writer, value.slaBreached)
        writer.name("is_sample"); nullableBooleanAdapter.toJson(writer, value.isSample)
        writer.name("phone_masked"); nullableStringAdapter.toJson(writer, value.phoneMasked)
        writer.name("state"); nullableStringAdapter.toJson(writer, value.state)
        writer.name("final_status"); nullableStringAdapter.toJson(writer, value.finalStatus)
        writer.endObject()
    }
}
