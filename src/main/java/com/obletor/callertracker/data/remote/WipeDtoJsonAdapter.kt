/*
 * Reads and writes WipeDto as a JSON object with the keys armed and reason. fromJson clears one
 * mask bit for each key it sees and calls the primary constructor when both keys were present.
 * Otherwise it calls the cached defaults-aware constructor with the mask. toJson writes both keys.
 */
package com.obletor.callertracker.data.remote

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

@Suppress("LocalVariableName")
class WipeDtoJsonAdapter(moshi: Moshi) : JsonAdapter<WipeDto>() {
    /**
     * Index 0 is armed and 1 is reason, matching the when branches and mask bits 0 and 1.
     */
    private val options: JsonReader.Options = JsonReader.Options.of("armed", "reason")

    private val nullableBooleanAdapter: JsonAdapter<Boolean?> =
        moshi.adapter(Boolean::class.javaObjectType, emptySet(), "armed")

    private val nullableStringAdapter: JsonAdapter<String?> =
        moshi.adapter(String::class.java, emptySet(), "reason")

    @Volatile
    private var constructorRef: Constructor<WipeDto>? = null

    override fun toString(): String = "GeneratedJsonAdapter(WipeDto)"

    override fun fromJson(reader: JsonReader): WipeDto? {
        reader.beginObject()
        // Bits still set mark properties absent from the JSON, so their defaults apply
        var mask0 = -1
        var armedVal: Boolean? = null
        var reasonVal: String? = null
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                0 -> { armedVal = nullableBooleanAdapter.fromJson(reader); mask0 = mask0 and 0x0000_0001.inv() }
                1 -> { reasonVal = nullableStringAdapter.fromJson(reader); mask0 = mask0 and 0x0000_0002.inv() }
                -1 -> {
                    reader.skipName()
                    reader.skipValue()
                }
            }
        }
        reader.endObject()
        // -4 is -1 with bits 0 and 1 cleared, so both keys were present. Example: with only armed
        // present, mask0 is -3 and the reflective constructor gives reason its default.
        if (mask0 == -4) {
            return WipeDto(armed = armedVal, reason = reasonVal)
        }
        // Parameters are the two properties, an int mask and the marker type; the constructor is
        // cached after the first lookup.
        val localConstructor = constructorRef ?: WipeDto::class.java.getDeclaredConstructor(
            java.lang.Boolean::class.java,
            String::class.java,
            Integer.TYPE,
            Util.DEFAULT_CONSTRUCTOR_MARKER,
        ).also { constructorRef = it }
        return localConstructor.newInstance(armedVal, reasonVal, mask0, null)
    }

    override fun toJson(writer: JsonWriter, value_: WipeDto?) {
        if (value_ == null) throw NullPointerException(
            "value_ was null! Wrap in .nullSafe() to write nullable values.",
        )
        writer.beginObject()
        writer.name("armed"); nullableBooleanAdapter.toJson(writer, value_.armed)
        writer.name("reason"); nullableStringAdapter.toJson(writer, value_.reason)
        writer.endObject()
    }
}
