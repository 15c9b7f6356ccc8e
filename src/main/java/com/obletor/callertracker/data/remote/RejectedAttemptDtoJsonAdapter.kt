/*
 * Reads and writes RejectedAttemptDto for Moshi. Neither property has a default, so fromJson
 * collects both keys and then calls the constructor directly, with no mask or reflection. uuid is
 * required, and a missing or null uuid throws. reason may be absent or null.
 */
package com.obletor.callertracker.data.remote

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util

class RejectedAttemptDtoJsonAdapter(moshi: Moshi) : JsonAdapter<RejectedAttemptDto>() {
    private val options: JsonReader.Options = JsonReader.Options.of("uuid", "reason")

    private val stringAdapter: JsonAdapter<String> =
        moshi.adapter(String::class.java, emptySet(), "uuid")

    private val nullableStringAdapter: JsonAdapter<String?> =
        moshi.adapter(String::class.java, emptySet(), "reason")

    override fun toString(): String = buildString(40) {
        append("GeneratedJsonAdapter(").append("RejectedAttemptDto").append(')') }

    override fun fromJson(reader: JsonReader): RejectedAttemptDto? {
        var uuid: String? = null
        var reason: String? = null
        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                -1 -> {
                    // Unknown name, skip it.
                    reader.skipName()
                    reader.skipValue()
                }
                // An explicit null uuid fails here with its JSON path; a later duplicate key
                // overwrites an earlier one.
                0 -> uuid = stringAdapter.fromJson(reader) ?: throw
                    Util.unexpectedNull("uuid", "uuid", reader)
                1 -> reason = nullableStringAdapter.fromJson(reader)
            }
        }
        reader.endObject()
        // A payload without uuid fails only after the whole object has been read, because this
        // check runs after endObject.
        return RejectedAttemptDto(
            uuid = uuid ?: throw Util.missingProperty("uuid", "uuid", reader),
            reason = reason
        )
    }

    /**
     * Writes uuid and then reason; a null reason is written as JSON null, subject to
     * serializeNulls.
     */
    override fun toJson(writer: JsonWriter, value_: RejectedAttemptDto?) {
        if (value_ == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("uuid")
        stringAdapter.toJson(writer, value_.uuid)
        writer.name("reason")
        nullableStringAdapter.toJson(writer, value_.reason)
        writer.endObject()
    }
}
