/*
 * Converts between JSON objects and ConversionDto using four snake_case keys. fromJson records
 * each key it sees by clearing a bit in mask0. It builds the object with the primary constructor
 * when all four keys appeared, or with a reflectively found defaults constructor, cached in
 * constructorRef, when any key was missing. toJson writes all four keys in a fixed order and
 * rejects a null value.
 */
package com.obletor.callertracker.data.remote

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

class ConversionDtoJsonAdapter(moshi: Moshi) : JsonAdapter<ConversionDto>() {
    /**
     * The index selectName returns is also the mask bit that the matching branch clears, so this
     * order, the when branches and the masks must change together.
     */
    private val options: JsonReader.Options =
        JsonReader.Options.of("label", "needs_date", "carries_amount", "second_step")

    private val nullableStringAdapter: JsonAdapter<String?> =
        moshi.adapter(String::class.java, emptySet(), "label")

    private val nullableBooleanAdapter: JsonAdapter<Boolean?> =
        moshi.adapter(Boolean::class.javaObjectType, emptySet(), "needsDate")

    /**
     * Looked up on the first parse with a missing key and reused afterwards; racing first calls
     * store equivalent constructors.
     */
    @Volatile
    private var constructorRef: Constructor<ConversionDto>? = null

    /**
     * The capacity of 35 is the exact length of "GeneratedJsonAdapter(ConversionDto)": 21 + 13 +
     * 1.
     */
    override fun toString(): String = buildString(35) {
        append("GeneratedJsonAdapter(").append("ConversionDto").append(')')
    }

    override fun fromJson(reader: JsonReader): ConversionDto {
        var label: String? = null
        var needsDate: Boolean? = null
        var carriesAmount: Boolean? = null
        var secondStep: String? = null
        // All bits are set, so every parameter counts as missing until its key is read.
        var mask0 = -1
        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                -1 -> {
                    // Unknown name, skip it.
                    reader.skipName()
                    reader.skipValue()
                }
                0 -> {
                    label = nullableStringAdapter.fromJson(reader)
                    // -2 clears bit 0; the later branches clear bits 1, 2 and 3 with -3, -5 and
                    // -9, and a JSON null still clears its bit.
                    mask0 = mask0 and -2
                }
                1 -> {
                    needsDate = nullableBooleanAdapter.fromJson(reader)
                    mask0 = mask0 and -3
                }
                2 -> {
                    carriesAmount = nullableBooleanAdapter.fromJson(reader)
                    mask0 = mask0 and -5
                }
                3 -> {
                    secondStep = nullableStringAdapter.fromJson(reader)
                    mask0 = mask0 and -9
                }
            }
        }
        reader.endObject()
        // -16 is the mask with bits 0 to 3 cleared; with only label and needs_date present the
        // mask is -1 and -2 and -3 = -4, so the reflective path runs. Since every default here is
        // null and unread locals stay null, both paths yield equal values.
        if (mask0 == -16) {
            // All parameters with defaults are set, invoke the constructor directly
            return ConversionDto(
                label = label,
                needsDate = needsDate,
                carriesAmount = carriesAmount,
                secondStep = secondStep
            )
        } else {
            // Reflectively invoke the synthetic defaults constructor
            @Suppress("UNCHECKED_CAST")
            val localConstructor: Constructor<ConversionDto> = this.constructorRef ?:
                ConversionDto::class.java.getDeclaredConstructor(String::class.java,
                    Boolean::class.javaObjectType, Boolean::class.javaObjectType, String::class.java,
                    Int::class.javaPrimitiveType, Util.DEFAULT_CONSTRUCTOR_MARKER)
                    .also { this.constructorRef = it }
            // The set bits in mask0 tell the constructor which parameters take defaults, and the
            // trailing null fills the marker parameter.
            return localConstructor.newInstance(
                label,
                needsDate,
                carriesAmount,
                secondStep,
                mask0,
                null
            )
        }
    }

    /**
     * Keys are written in options order; null fields are emitted or dropped according to the
     * writer's serializeNulls setting.
     */
    override fun toJson(writer: JsonWriter, value_: ConversionDto?) {
        if (value_ == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("label")
        nullableStringAdapter.toJson(writer, value_.label)
        writer.name("needs_date")
        nullableBooleanAdapter.toJson(writer, value_.needsDate)
        writer.name("carries_amount")
        nullableBooleanAdapter.toJson(writer, value_.carriesAmount)
        writer.name("second_step")
        nullableStringAdapter.toJson(writer, value_.secondStep)
        writer.endObject()
    }
}
