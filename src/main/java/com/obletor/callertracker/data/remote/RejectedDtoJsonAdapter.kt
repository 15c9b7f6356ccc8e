/*
 * Converts RejectedDto to and from a JSON object with a required "uuid" string and an optional
 * "reason" string. Reading matches keys by their index in options and skips unknown keys. A
 * bitmask records which optional keys were seen, and it decides between calling the constructor
 * directly and calling the reflective defaults constructor, whose lookup is cached in
 * constructorRef. Writing always emits both keys, including a null reason.
 */
package com.obletor.callertracker.data.remote

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

class RejectedDtoJsonAdapter(moshi: Moshi) : JsonAdapter<RejectedDto>() {
    private val options: JsonReader.Options = JsonReader.Options.of(
        "uuid",
        "reason",
    )

    private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java, emptySet(),
        "uuid")

    private val nullableStringAdapter: JsonAdapter<String?> =
            moshi.adapter(String::class.java, emptySet(), "reason")

    /**
     * Holds the defaults constructor after the first reflective lookup; being volatile, a value
     * stored by one thread is seen by the others.
     */
    @Volatile
    private var constructorRef: Constructor<RejectedDto>? = null

    override fun toString(): String = "GeneratedJsonAdapter(RejectedDto)"

    @Suppress("UNCHECKED_CAST")
    override fun fromJson(reader: JsonReader): RejectedDto {
        reader.beginObject()
        var uuid: String? = null
        var reason: String? = null
        // Starts with every bit set, meaning every defaulted parameter is absent; bit 1 (value 2)
        // stands for reason.
        var mask0 = -1
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                0 -> {
                    uuid = stringAdapter.fromJson(reader)
                    // A uuid key whose value is JSON null fails here, while a missing uuid key
                    // fails later with a missing-property error.
                    if (uuid == null) {
                        throw Util.unexpectedNull("uuid", "uuid", reader)
                    }
                }
                1 -> {
                    reason = nullableStringAdapter.fromJson(reader)
                    // Clears bit 1 whenever the key is present, even if its value is null: -1 and
                    // 0xfffffffd gives 0xfffffffd (-3).
                    mask0 = mask0 and 0xfffffffd.toInt()
                }
                -1 -> {
                    // Unknown name, skip it.
                    reader.skipName()
                    reader.skipValue()
                }
            }
        }
        reader.endObject()
        // For {"uuid":"a","reason":null} the mask is -3, so this branch runs with reason = null;
        // for {"uuid":"a"} it stays -1 and the reflective branch runs.
        if (mask0 == 0xfffffffd.toInt()) {
            // All parameters with defaults are set, invoke the constructor directly
            return RejectedDto(
                uuid = uuid ?: throw Util.missingProperty("uuid", "uuid", reader),
                reason = reason
            )
        } else {
            // Reflectively invoke the synthetic defaults constructor
            @Suppress("DEPRECATION")
            val localConstructor: Constructor<RejectedDto> = this.constructorRef ?:
                RejectedDto::class.java.getDeclaredConstructor(String::class.java,
                String::class.java, Int::class.javaPrimitiveType, Util.DEFAULT_CONSTRUCTOR_MARKER).also {
                this.constructorRef = it
            }
            // The mask tells the defaults constructor to use the declared default for reason; the
            // final null fills the marker parameter.
            return localConstructor.newInstance(
                uuid ?: throw Util.missingProperty("uuid", "uuid", reader),
                reason,
                mask0,
                null
            )
        }
    }

    override fun toJson(writer: JsonWriter, value_: RejectedDto?) {
        // A null value is rejected rather than written as JSON null.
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
