/*
 * Converts OutcomeReasonDto to and from a JSON object with the keys code, label and
 * default_followup_offset_min, all optional and nullable. fromJson reads matching keys by their
 * index in options, skips the rest, and tracks in a bitmask which keys appeared. When all three
 * appeared it calls the constructor directly; otherwise it uses a cached reflective constructor
 * that fills the absent ones from their defaults. toJson writes the three keys back in the same
 * order.
 */
package com.obletor.callertracker.data.remote

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

class OutcomeReasonDtoJsonAdapter(moshi: Moshi) : JsonAdapter<OutcomeReasonDto>() {
    private val options: JsonReader.Options = JsonReader.Options.of("code", "label",
        "default_followup_offset_min")

    /**
     * Used for both code and label, even though the lookup names only code.
     */
    private val nullableStringAdapter: JsonAdapter<String?> =
        moshi.adapter(String::class.java, emptySet(), "code")

    private val nullableIntAdapter: JsonAdapter<Int?> =
        moshi.adapter(Int::class.javaObjectType, emptySet(), "defaultFollowupOffsetMin")

    @Volatile
    private var constructorRef: Constructor<OutcomeReasonDto>? = null

    override fun toString(): String = "GeneratedJsonAdapter(OutcomeReasonDto)"

    override fun fromJson(reader: JsonReader): OutcomeReasonDto {
        var code: String? = null
        var label: String? = null
        var defaultFollowupOffsetMin: Int? = null
        // Bits 0, 1 and 2 stand for code, label and default_followup_offset_min, and each is
        // cleared when its key is read, even if the value is null.
        var mask0 = -1
        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                0 -> {
                    code = nullableStringAdapter.fromJson(reader)
                    mask0 = mask0 and (1.inv())
                }
                1 -> {
                    label = nullableStringAdapter.fromJson(reader)
                    mask0 = mask0 and (2.inv())
                }
                2 -> {
                    defaultFollowupOffsetMin = nullableIntAdapter.fromJson(reader)
                    mask0 = mask0 and (4.inv())
                }
                -1 -> {
                    // Unknown name, skip it.
                    reader.skipName()
                    reader.skipValue()
                }
            }
        }
        reader.endObject()
        // 0xFFFFFFF8 is -1 with the low three bits cleared, meaning every key appeared; an empty
        // object {} leaves mask0 at -1 and takes the reflective path with all three defaults.
        if (mask0 == 0xFFFFFFF8.toInt()) {
            // All parameters default value available.
            return OutcomeReasonDto(
                code = code,
                label = label,
                defaultFollowupOffsetMin = defaultFollowupOffsetMin
            )
        }
        // Reflection constructor invocation. Slow path per Moshi codegen.
        @Suppress("UNCHECKED_CAST")
        val localConstructor = constructorRef ?:
            OutcomeReasonDto::class.java.getDeclaredConstructor(
                String::class.java,
                String::class.java,
                Int::class.javaObjectType,
                Int::class.javaPrimitiveType,
                Util.DEFAULT_CONSTRUCTOR_MARKER
            ).also { constructorRef = it }
        // Any field whose bit is still set is ignored in favour of its default, which here is
        // always null, so a missing key and an explicit null give the same result.
        return localConstructor.newInstance(
            code,
            label,
            defaultFollowupOffsetMin,
            mask0,
            /* DefaultConstructorMarker */ null
        )
    }

    override fun toJson(writer: JsonWriter, value_: OutcomeReasonDto?) {
        if (value_ == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("code")
        nullableStringAdapter.toJson(writer, value_.code)
        writer.name("label")
        nullableStringAdapter.toJson(writer, value_.label)
        writer.name("default_followup_offset_min")
        nullableIntAdapter.toJson(writer, value_.defaultFollowupOffsetMin)
        writer.endObject()
    }
}
