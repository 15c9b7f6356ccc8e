/*
 * Reads and writes LastNoteDto as a JSON object whose four keys are all optional strings. fromJson
 * ignores unknown keys and records in mask0 which keys appeared. That mask chooses between the
 * direct constructor and a cached defaults constructor found by reflection. toJson emits every
 * field in a fixed order.
 */
package com.obletor.callertracker.data.remote

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

internal class LastNoteDtoJsonAdapter(
    moshi: Moshi
) : JsonAdapter<LastNoteDto>() {
    /**
     * selectName returns the index into this list, which must match the when branches 0 to 3
     * below.
     */
    private val options: JsonReader.Options = JsonReader.Options.of("text", "at", "disposition",
        "caller_name")

    private val nullableStringAdapter: JsonAdapter<String?> = moshi.adapter(String::class.java,
        emptySet(), "text")

    @Volatile
    private var constructorRef: Constructor<LastNoteDto>? = null

    override fun toString(): String = buildString(33) {
            append("GeneratedJsonAdapter(").append("LastNoteDto").append(')') }

    override fun fromJson(reader: JsonReader): LastNoteDto {
        var text: String? = null
        var at: String? = null
        var disposition: String? = null
        var callerName: String? = null
        // Bits 0x01 to 0x08 stand for text, at, disposition and callerName; a bit left set means
        // that key was absent and the field should take its default.
        var mask0 = -1
        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                -1 -> {
                    reader.skipName()
                    reader.skipValue()
                }
                0 -> {
                    text = nullableStringAdapter.fromJson(reader)
                    // $mask 0x01 = 1
                    mask0 = mask0 and 0x01.inv()
                }
                1 -> {
                    at = nullableStringAdapter.fromJson(reader)
                    // $mask 0x02 = 2
                    mask0 = mask0 and 0x02.inv()
                }
                2 -> {
                    disposition = nullableStringAdapter.fromJson(reader)
                    // $mask 0x04 = 4
                    mask0 = mask0 and 0x04.inv()
                }
                3 -> {
                    callerName = nullableStringAdapter.fromJson(reader)
                    // $mask 0x08 = 8
                    mask0 = mask0 and 0x08.inv()
                }
            }
        }
        reader.endObject()
        // 0xfffffff0 means all four low bits were cleared, so every key was present. Example: a
        // body of only text leaves 0xfffffffe and goes to the reflective branch.
        @Suppress("UNCHECKED_CAST")
        return if (mask0 == 0xfffffff0.toInt()) {
            // All parameters with defaults are set, invoke the constructor directly
            LastNoteDto(
                text = text,
                at = at,
                disposition = disposition,
                callerName = callerName
            )
        } else {
            // Reflectively invoke the synthetic defaults constructor
            val localConstructorRef = this.constructorRef ?:
            LastNoteDto::class.java.getDeclaredConstructor(String::class.java, String::class.java,
                String::class.java, String::class.java, Int::class.javaPrimitiveType,
                Util.DEFAULT_CONSTRUCTOR_MARKER).also<Constructor<LastNoteDto>> { this.constructorRef = it }
            // The mask lets the synthetic constructor fill each absent field with its null
            // default; the trailing null fills the DefaultConstructorMarker slot.
            localConstructorRef.newInstance(text, at, disposition, callerName, mask0,
                /*DefaultConstructorMarker*/ null)
        }
    }

    override fun toJson(writer: JsonWriter, value_: LastNoteDto?) {
        // Unlike a missing field, a null DTO is an error here; wrap the adapter with nullSafe to
        // allow it.
        if (value_ == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("text")
        nullableStringAdapter.toJson(writer, value_.text)
        writer.name("at")
        nullableStringAdapter.toJson(writer, value_.at)
        writer.name("disposition")
        nullableStringAdapter.toJson(writer, value_.disposition)
        writer.name("caller_name")
        nullableStringAdapter.toJson(writer, value_.callerName)
        writer.endObject()
    }
}
