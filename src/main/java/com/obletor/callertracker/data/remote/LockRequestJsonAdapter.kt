/*
 * Converts LockRequest to and from JSON with Moshi, mapping snake_case keys to its properties.
 * Decoding reads keys in any order into local nullable variables and builds the object only after
 * the closing brace. lead_id and action must be present and non-null, while unknown keys are
 * skipped. Encoding writes all four keys in a fixed order.
 */
package com.obletor.callertracker.data.remote

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util

class LockRequestJsonAdapter(moshi: Moshi) : JsonAdapter<LockRequest>() {
    /**
     * The position of each key gives the index matched in fromJson, from 0 for lead_id to 3 for
     * uuid.
     */
    private val options = JsonReader.Options.of("lead_id", "action", "ttl_sec", "uuid")
    private val longAdapter: JsonAdapter<Long> = moshi.adapter(Long::class.java, emptySet(), "leadId")
    private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java, emptySet(), "action")
    private val intOrNull: JsonAdapter<Int?> = moshi.adapter(Int::class.javaObjectType, emptySet(), "ttlSec")
    private val stringOrNull: JsonAdapter<String?> = moshi.adapter(String::class.java, emptySet(), "uuid")

    override fun fromJson(reader: JsonReader): LockRequest {
        var leadId: Long? = null
        var action: String? = null
        var ttl: Int? = null
        var uuid: String? = null
        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                // A JSON null here fails at once through unexpectedNull. If lead_id appears twice,
                // the last value wins because each match overwrites the variable.
                0 -> leadId = longAdapter.fromJson(reader)
                    ?: throw Util.unexpectedNull("leadId", "lead_id", reader)
                1 -> action = stringAdapter.fromJson(reader)
                    ?: throw Util.unexpectedNull("action", "action", reader)
                2 -> ttl = intOrNull.fromJson(reader)
                3 -> uuid = stringOrNull.fromJson(reader)
                else -> {
                    reader.skipName(); reader.skipValue()
                }
            }
        }
        reader.endObject()
        // Absent required keys are reported only after the whole object has been read. For
        // {"lead_id":5,"action":"x"}, ttlSec and uuid stay null.
        return LockRequest(
            leadId = leadId ?: throw Util.missingProperty("leadId", "lead_id", reader),
            action = action ?: throw Util.missingProperty("action", "action", reader),
            ttlSec = ttl,
            uuid = uuid,
        )
    }

    override fun toJson(writer: JsonWriter, value_: LockRequest?) {
        value_ ?: throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        writer.beginObject()
        writer.name("lead_id"); longAdapter.toJson(writer, value_.leadId)
        writer.name("action"); stringAdapter.toJson(writer, value_.action)
        // Optional fields go through nullable adapters, so a null ttlSec or uuid is passed to the
        // writer rather than rejected.
        writer.name("ttl_sec"); intOrNull.toJson(writer, value_.ttlSec)
        writer.name("uuid"); stringOrNull.toJson(writer, value_.uuid)
        writer.endObject()
    }

    override fun toString(): String = "GeneratedJsonAdapter(LockRequest)"
}
