/*
 * Reads and writes CallableDto as a flat JSON object with the keys allowed, reason, callable_after
 * and message. fromJson skips unknown keys and tracks which known keys are present in a bit mask.
 * It uses the primary constructor only when all four keys appeared; otherwise the reflective
 * default-argument constructor fills absent fields with their declared defaults. toJson writes all
 * four keys in a fixed order and rejects a null value.
 */
package com.obletor.callertracker.data.remote

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

class CallableDtoJsonAdapter(
    moshi: Moshi,
) : JsonAdapter<CallableDto>() {
    /**
     * This order fixes indices 0 to 3 returned by selectName below.
     */
    private val options: JsonReader.Options = JsonReader.Options.of("allowed", "reason",
            "callable_after", "message")

    private val booleanAdapter: JsonAdapter<Boolean> = moshi.adapter(Boolean::class.java, emptySet(),
            "allowed")

    private val nullableStringAdapter: JsonAdapter<String?> = moshi.adapter(String::class.java,
            emptySet(), "reason")

    @Volatile
    private var constructorRef: Constructor<CallableDto>? = null

    override fun fromJson(reader: JsonReader): CallableDto? {
        // This is only a placeholder: if allowed is absent its mask bit stays set, so the
        // constructor default of true applies instead of this false.
        var allowed: Boolean? = false
        var reason: String? = null
        var callableAfter: String? = null
        var message: String? = null
        // Bits 0 to 3 are cleared as allowed, reason, callable_after and message are read; a bit
        // still set asks the constructor for that field's default.
        var mask = -1
        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                -1 -> {
                    reader.skipName()
                    reader.skipValue()
                }
                0 -> {
                    // An explicit JSON null for allowed is an error rather than falling back to
                    // true.
                    allowed = booleanAdapter.fromJson(reader) ?: throw
                            Util.unexpectedNull("allowed", "allowed", reader)
                    mask = mask and 0xfffffffe.toInt()
                }
                1 -> {
                    reason = nullableStringAdapter.fromJson(reader)
                    mask = mask and 0xfffffffd.toInt()
                }
                2 -> {
                    callableAfter = nullableStringAdapter.fromJson(reader)
                    mask = mask and 0xfffffffb.toInt()
                }
                3 -> {
                    message = nullableStringAdapter.fromJson(reader)
                    mask = mask and 0xfffffff7.toInt()
                }
            }
        }
        reader.endObject()
        // Here all four bits are cleared; for example, an object with only "allowed": false leaves
        // 0xfffffffe, so the three strings default to null through the reflective path.
        if (mask == 0xfffffff0.toInt()) {
            @Suppress("UNCHECKED_CAST")
            return CallableDto(
                allowed as Boolean,
                reason,
                callableAfter,
                message
            )
        }
        // Looked up once and cached; concurrent first calls may each perform the lookup and store
        // an equivalent constructor.
        val localConstructor: Constructor<CallableDto> = this.constructorRef ?:
        CallableDto::class.java.getDeclaredConstructor(Boolean::class.javaPrimitiveType, String::class.java,
                String::class.java, String::class.java, Int::class.javaPrimitiveType,
                Util.DEFAULT_CONSTRUCTOR_MARKER).also { this.constructorRef = it }
        // The final null fills the marker parameter that the default-argument constructor
        // requires.
        return localConstructor.newInstance(
            allowed,
            reason,
            callableAfter,
            message,
            mask,
            null
        )
    }

    override fun toJson(writer: JsonWriter, value_: CallableDto?) {
        if (value_ == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("allowed")
        booleanAdapter.toJson(writer, value_.allowed)
        writer.name("reason")
        nullableStringAdapter.toJson(writer, value_.reason)
        writer.name("callable_after")
        nullableStringAdapter.toJson(writer, value_.callableAfter)
        writer.name("message")
        nullableStringAdapter.toJson(writer, value_.message)
        writer.endObject()
    }

    override fun toString(): String = buildString(33) {
            append("GeneratedJsonAdapter(").append("CallableDto").append(')') }
}
