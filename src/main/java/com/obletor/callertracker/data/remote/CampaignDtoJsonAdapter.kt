/*
 * Converts between JSON objects and CampaignDto, mapping fourteen snake_case keys to constructor
 * arguments. fromJson walks the object once. It routes each key through the options table to a
 * shared nullable adapter for that value type, and records which keys appeared by clearing bits in
 * an int mask. When every key was present it calls the primary constructor. Otherwise it passes
 * the mask to a defaults constructor found by reflection and cached in constructorRef, so missing
 * keys take their declared defaults. toJson writes the same fourteen keys in a fixed order.
 */
package com.obletor.callertracker.data.remote

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

class CampaignDtoJsonAdapter(moshi: Moshi) : JsonAdapter<CampaignDto>() {
    /**
     * selectName returns the index of the matched name in this list, so this order must match the
     * when branches in fromJson and the bit each branch clears; reordering it would put values
     * into the wrong fields.
     */
    private val options: JsonReader.Options =
        JsonReader.Options.of("id", "code", "name", "description", "script", "call_window_start",
            "call_window_end", "window_start", "window_end", "timezone", "max_attempts",
            "cooldown_minutes", "active", "updated_at")

    /**
     * The last argument names a field for Moshi's diagnostics; each of the four adapters is shared
     * by every field of its type, for example nullableStringAdapter serves ten keys.
     */
    private val nullableLongAdapter: JsonAdapter<Long?> =
        moshi.adapter(Long::class.javaObjectType, emptySet(), "idRaw")

    private val nullableStringAdapter: JsonAdapter<String?> =
        moshi.adapter(String::class.java, emptySet(), "code")

    private val nullableIntAdapter: JsonAdapter<Int?> =
        moshi.adapter(Int::class.javaObjectType, emptySet(), "maxAttempts")

    private val nullableBooleanAdapter: JsonAdapter<Boolean?> =
        moshi.adapter(Boolean::class.javaObjectType, emptySet(), "active")

    /**
     * Filled lazily on the first fromJson call that has a missing key; concurrent first calls may
     * each do the lookup, and each stores an equivalent constructor.
     */
    @Volatile
    private var constructorRef: Constructor<CampaignDto>? = null

    /**
     * The capacity of 33 is the exact length of "GeneratedJsonAdapter(CampaignDto)": 21 + 11 + 1.
     */
    override fun toString(): String = buildString(33) {
        append("GeneratedJsonAdapter(").append("CampaignDto").append(')')
    }

    override fun fromJson(reader: JsonReader): CampaignDto {
        var idRaw: Long? = null
        var code: String? = null
        var name: String? = null
        var description: String? = null
        var script: String? = null
        var callWindowStart: String? = null
        var callWindowEnd: String? = null
        var windowStart: String? = null
        var windowEnd: String? = null
        var timezone: String? = null
        var maxAttempts: Int? = null
        var cooldownMinutes: Int? = null
        var active: Boolean? = null
        var updatedAt: String? = null
        // Bit i stays set until the key at options index i is read; starting from -1 marks every
        // parameter as missing, including bits above 13 that no key ever clears.
        var mask0 = 0xffff_ffff.toInt()
        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                -1 -> {
                    // For an unknown key selectName leaves the name unconsumed, so both the name
                    // and its value must be skipped before the next selectName.
                    reader.skipName()
                    reader.skipValue()
                }
                0 -> {
                    // An explicit JSON null still clears the bit, so the field becomes null
                    // instead of its default; only an absent key falls back to the default, and a
                    // repeated key overwrites the earlier value.
                    idRaw = nullableLongAdapter.fromJson(reader)
                    mask0 = mask0 and 0xfffffffe.toInt()
                }
                1 -> {
                    code = nullableStringAdapter.fromJson(reader)
                    mask0 = mask0 and 0xfffffffd.toInt()
                }
                2 -> {
                    name = nullableStringAdapter.fromJson(reader)
                    mask0 = mask0 and 0xfffffffb.toInt()
                }
                3 -> {
                    description = nullableStringAdapter.fromJson(reader)
                    mask0 = mask0 and 0xfffffff7.toInt()
                }
                4 -> {
                    script = nullableStringAdapter.fromJson(reader)
                    mask0 = mask0 and 0xffffffef.toInt()
                }
                5 -> {
                    callWindowStart = nullableStringAdapter.fromJson(reader)
                    mask0 = mask0 and 0xffffffdf.toInt()
                }
                6 -> {
                    callWindowEnd = nullableStringAdapter.fromJson(reader)
                    mask0 = mask0 and 0xffffffbf.toInt()
                }
                7 -> {
                    windowStart = nullableStringAdapter.fromJson(reader)
                    mask0 = mask0 and 0xffffff7f.toInt()
                }
                8 -> {
                    windowEnd = nullableStringAdapter.fromJson(reader)
                    mask0 = mask0 and 0xfffffeff.toInt()
                }
                9 -> {
                    timezone = nullableStringAdapter.fromJson(reader)
                    mask0 = mask0 and 0xfffffdff.toInt()
                }
                10 -> {
                    maxAttempts = nullableIntAdapter.fromJson(reader)
                    mask0 = mask0 and 0xfffffbff.toInt()
                }
                11 -> {
                    cooldownMinutes = nullableIntAdapter.fromJson(reader)
                    mask0 = mask0 and 0xfffff7ff.toInt()
                }
                12 -> {
                    active = nullableBooleanAdapter.fromJson(reader)
                    mask0 = mask0 and 0xffffefff.toInt()
                }
                13 -> {
                    updatedAt = nullableStringAdapter.fromJson(reader)
                    mask0 = mask0 and 0xffffdfff.toInt()
                }
            }
        }
        // Consumes the closing brace so an enclosing parse resumes after this object.
        reader.endObject()
        // Reading all fourteen keys clears bits 0 through 13 and leaves 0xffffc000; if, say,
        // script is absent, bit 4 survives, mask0 is 0xffffc010, and the reflective branch runs.
        if (mask0 == 0xffffc000.toInt()) {
            // All parameters with defaults are set, invoke the constructor directly
            return CampaignDto(
                idRaw = idRaw,
                code = code,
                name = name,
                description = description,
                script = script,
                callWindowStart = callWindowStart,
                callWindowEnd = callWindowEnd,
                windowStart = windowStart,
                windowEnd = windowEnd,
                timezone = timezone,
                maxAttempts = maxAttempts,
                cooldownMinutes = cooldownMinutes,
                active = active,
                updatedAt = updatedAt
            )
        } else {
            // Reflectively invoke the synthetic defaults constructor
            @Suppress("UNCHECKED_CAST")
            val localConstructor: Constructor<CampaignDto> = this.constructorRef ?:
                CampaignDto::class.java.getDeclaredConstructor(Long::class.javaObjectType,
                    String::class.java, String::class.java, String::class.java, String::class.java,
                    String::class.java, String::class.java, String::class.java, String::class.java,
                    String::class.java, Int::class.javaObjectType, Int::class.javaObjectType,
                    Boolean::class.javaObjectType, String::class.java, Long::class.javaPrimitiveType,
                    Int::class.javaPrimitiveType, Util.DEFAULT_CONSTRUCTOR_MARKER)
                    .also { this.constructorRef = it }
            // Arguments follow declaration order; bit 14 of mask0 is never cleared, so that
            // trailing property always takes its default, and the final null fills the marker
            // parameter.
            return localConstructor.newInstance(
                idRaw,
                code,
                name,
                description,
                script,
                callWindowStart,
                callWindowEnd,
                windowStart,
                windowEnd,
                timezone,
                maxAttempts,
                cooldownMinutes,
                active,
                updatedAt,
                // Placeholder for the property not read from JSON; its default applies via the mask
                0L,
                mask0,
                null
            )
        }
    }

    /**
     * Every key is written on each call; whether a null-valued key appears depends on the writer's
     * serializeNulls setting, and the extra Long property is not written, so a round trip through
     * fromJson resets it to its default.
     */
    override fun toJson(writer: JsonWriter, value_: CampaignDto?) {
        if (value_ == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("id")
        nullableLongAdapter.toJson(writer, value_.idRaw)
        writer.name("code")
        nullableStringAdapter.toJson(writer, value_.code)
        writer.name("name")
        nullableStringAdapter.toJson(writer, value_.name)
        writer.name("description")
        nullableStringAdapter.toJson(writer, value_.description)
        writer.name("script")
        nullableStringAdapter.toJson(writer, value_.script)
        writer.name("call_window_start")
        nullableStringAdapter.toJson(writer, value_.callWindowStart)
        writer.name("call_window_end")
        nullableStringAdapter.toJson(writer, value_.callWindowEnd)
        writer.name("window_start")
        nullableStringAdapter.toJson(writer, value_.windowStart)
        writer.name("window_end")
        nullableStringAdapter.toJson(writer, value_.windowEnd)
        writer.name("timezone")
        nullableStringAdapter.toJson(writer, value_.timezone)
        writer.name("max_attempts")
        nullableIntAdapter.toJson(writer, value_.maxAttempts)
        writer.name("cooldown_minutes")
        nullableIntAdapter.toJson(writer, value_.cooldownMinutes)
        writer.name("active")
        nullableBooleanAdapter.toJson(writer, value_.active)
        writer.name("updated_at")
        nullableStringAdapter.toJson(writer, value_.updatedAt)
        writer.endObject()
    }
}
