/*
 * Converts AttemptDto to and from a JSON object with seven snake_case keys. fromJson reads each
 * key into a nullable local, rejects explicit nulls for the six required fields and skips unknown
 * keys. Once the object closes, any required field that is still null throws a missing-property
 * error. Whether notes appeared decides how the object is built: if it did, the primary
 * constructor is used; if not, the Kotlin defaults constructor is used, found by reflection once
 * and then cached. toJson writes all seven keys.
 */
package com.obletor.callertracker.data.remote

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

class AttemptDtoJsonAdapter(
    moshi: Moshi,
) : JsonAdapter<AttemptDto>() {
    @Volatile
    private var constructorRef: Constructor<AttemptDto>? = null

    /**
     * The index order must match the when branches in fromJson: 0 is uuid and 6 is notes.
     */
    private val options: JsonReader.Options = JsonReader.Options.of("uuid", "lead_id",
        "started_at", "duration_sec", "call_type", "disposition", "notes")

    private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java, emptySet(),
        "uuid")

    private val longAdapter: JsonAdapter<Long> = moshi.adapter(Long::class.java,
        emptySet(), "leadId")

    private val intAdapter: JsonAdapter<Int> = moshi.adapter(Int::class.java,
        emptySet(), "durationSec")

    /**
     * Separate adapter typed String? because notes alone may decode to null without throwing.
     */
    private val nullableStringAdapter: JsonAdapter<String?> = moshi.adapter(String::class.java,
        emptySet(), "notes")

    override fun toString(): String = buildString(32) {
        append("GeneratedJsonAdapter(").append("AttemptDto").append(')')
    }

    override fun fromJson(reader: JsonReader): AttemptDto? {
        var uuid: String? = null
        var leadId: Long? = null
        var startedAt: String? = null
        var durationSec: Int? = null
        var callType: String? = null
        var disposition: String? = null
        var notes: String? = null
        // Bit mask for the defaults constructor, where a set bit means that parameter takes its
        // default; starting at -1 sets every bit, but only bit 6, notes, has a default.
        var mask0 = -1

        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                0 -> uuid = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("uuid",
                    "uuid", reader)
                1 -> leadId = longAdapter.fromJson(reader) ?: throw Util.unexpectedNull("leadId",
                    "lead_id", reader)
                // A JSON null for any required key throws at once, naming both the Kotlin property
                // and the JSON key.
                2 -> startedAt = stringAdapter.fromJson(reader) ?: throw
                    Util.unexpectedNull("startedAt", "started_at", reader)
                3 -> durationSec = intAdapter.fromJson(reader) ?: throw
                    Util.unexpectedNull("durationSec", "duration_sec", reader)
                4 -> callType = stringAdapter.fromJson(reader) ?: throw
                    Util.unexpectedNull("callType", "call_type", reader)
                5 -> disposition = stringAdapter.fromJson(reader) ?: throw
                    Util.unexpectedNull("disposition", "disposition", reader)
                6 -> {
                    notes = nullableStringAdapter.fromJson(reader)
                    // Clear bit 6: "notes" was present and must not take its default.
                    mask0 = mask0 and (1 shl 6).inv()
                }
                -1 -> {
                    // Unknown name, skip.
                    reader.skipName()
                    reader.skipValue()
                }
            }
        }
        reader.endObject()
        // Once bit 6 is cleared, mask0 equals (1 shl 6).inv() = -65, meaning notes was read, so
        // the primary constructor is enough; if notes never appeared, mask0 stays -1 and the else
        // branch runs.
        if (mask0 == (1 shl 6).inv()) {
            return AttemptDto(
                uuid = uuid ?: throw Util.missingProperty("uuid", "uuid", reader),
                leadId = leadId ?: throw Util.missingProperty("leadId", "lead_id", reader),
                startedAt = startedAt ?: throw Util.missingProperty("startedAt", "started_at",
                    reader),
                durationSec = durationSec ?: throw Util.missingProperty("durationSec",
                    "duration_sec", reader),
                callType = callType ?: throw Util.missingProperty("callType", "call_type",
                    reader),
                disposition = disposition ?: throw Util.missingProperty("disposition",
                    "disposition", reader),
                notes = notes,
            )
        } else {
            // The synthetic defaults constructor fills in the optional fields that were absent.
            val localConstructor: Constructor<AttemptDto> = this.constructorRef
                ?: AttemptDto::class.java.getDeclaredConstructor(String::class.java,
                    Long::class.java, String::class.java, Int::class.java, String::class.java,
                    String::class.java, String::class.java, Int::class.java,
                    Util.DEFAULT_CONSTRUCTOR_MARKER).also { this.constructorRef = it }
            // Arguments follow the signature looked up above: the seven fields, then mask0, then
            // null for the marker parameter; with mask0 at -1 the null passed for notes is ignored
            // and the default applies.
            return localConstructor.newInstance(
                uuid ?: throw Util.missingProperty("uuid", "uuid", reader),
                leadId ?: throw Util.missingProperty("leadId", "lead_id", reader),
                startedAt ?: throw Util.missingProperty("startedAt", "started_at", reader),
                durationSec ?: throw Util.missingProperty("durationSec", "duration_sec", reader),
                callType ?: throw Util.missingProperty("callType", "call_type", reader),
                disposition ?: throw Util.missingProperty("disposition", "disposition", reader),
                notes,
                mask0,
                null,
            )
        }
    }

    /**
     * Rejects a null AttemptDto outright; the adapter has to be wrapped with nullSafe() before it
     * can encode one.
     */
    override fun toJson(writer: JsonWriter, `value`: AttemptDto?) {
        if (`value` == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("uuid")
        stringAdapter.toJson(writer, `value`.uuid)
        writer.name("lead_id")
        longAdapter.toJson(writer, `value`.leadId)
        writer.name("started_at")
        stringAdapter.toJson(writer, `value`.startedAt)
        writer.name("duration_sec")
        intAdapter.toJson(writer, `value`.durationSec)
        writer.name("call_type")
        stringAdapter.toJson(writer, `value`.callType)
        writer.name("disposition")
        stringAdapter.toJson(writer, `value`.disposition)
        writer.name("notes")
        nullableStringAdapter.toJson(writer, `value`.notes)
        writer.endObject()
    }
}
