/*
 * Reads and writes LockHolderDto as a JSON object through Moshi. Both keys are optional. Decoding
 * leaves missing keys null and accepts JSON null, and unknown keys are skipped. Encoding hands
 * both fields, nulls included, to the writer.
 */
package com.obletor.callertracker.data.remote

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi

class LockHolderDtoJsonAdapter(moshi: Moshi) : JsonAdapter<LockHolderDto>() {
    /**
     * The key order here fixes the indices matched in fromJson: 0 is id and 1 is name.
     */
    private val options = JsonReader.Options.of("id", "name")
    private val longOrNull: JsonAdapter<Long?> = moshi.adapter(Long::class.javaObjectType, emptySet(), "id")
    private val stringOrNull: JsonAdapter<String?> = moshi.adapter(String::class.java, emptySet(), "name")

    override fun fromJson(reader: JsonReader): LockHolderDto {
        var id: Long? = null
        var name: String? = null
        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                0 -> id = longOrNull.fromJson(reader)
                1 -> name = stringOrNull.fromJson(reader)
                else -> {
                    // selectName returns -1 for an unlisted key without consuming it, so both the
                    // name and its value have to be skipped.
                    reader.skipName(); reader.skipValue()
                }
            }
        }
        reader.endObject()
        return LockHolderDto(id = id, name = name)
    }

    override fun toJson(writer: JsonWriter, value_: LockHolderDto?) {
        value_ ?: throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        writer.beginObject()
        writer.name("id"); longOrNull.toJson(writer, value_.id)
        writer.name("name"); stringOrNull.toJson(writer, value_.name)
        writer.endObject()
    }

    override fun toString(): String = "GeneratedJsonAdapter(LockHolderDto)"
}
