package com.obletor.callertracker.data.remote

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

class ActivityResponseJsonAdapter(moshi: Moshi) : JsonAdapter<ActivityResponse>() {
    /**
     * Selection indices 0–5 follow this order and match bits 0–5 of mask0 in fromJson.
     */
    private val options: JsonReader.Options = JsonReader.Options.of("ok", "accepted", "rejected",
        "server_time", "config_version", "error")

    private val booleanAdapter: JsonAdapter<Boolean> = moshi.adapter(Boolean::class.java,
        emptySet(), "ok")

    private val nullableListOfStringAdapter: JsonAdapter<List<String>?> =
        moshi.adapter(Types.newParameterizedType(List::class.java, String::class.java),
            emptySet(), "accepted")

    private val nullableListOfRejectedDtoAdapter: JsonAdapter<List<RejectedDto>?> =
        moshi.adapter(Types.newParameterizedType(List::class.java, RejectedDto::class.java),
            emptySet(), "rejected")

    private val nullableStringAdapter: JsonAdapter<String?> =
        moshi.adapter(String::class.java, emptySet(), "serverTime")

    private val nullableIntAdapter: JsonAdapter<Int?> =
        moshi.adapter(Int::class.javaObjectType, emptySet(), "configVersion")

    /**
     * This is filled on the first slow-path lookup. Concurrent first calls may each look it up,
     * and the last one stored is kept.
     */
    @Volatile
    private var constructorRef: Constructor<ActivityResponse>? = null

    override fun toString(): String = "GeneratedJsonAdapter(ActivityResponse)"

    override fun fromJson(reader: JsonReader): ActivityResponse {
        var ok: Boolean? = null
        var accepted: List<String>? = null
        var rejected: List<RejectedDto>? = null
        var serverTime: String? = null
        var configVersion: Int? = null
        var error: String? = null
        // Each set bit marks a parameter that should take its Kotlin default. Bit 0 (ok) is never
        // cleared because ok has no default.
        var mask0 = -1
        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                0 -> {
                    ok = booleanAdapter.fromJson(reader)
                    // "ok" may not be JSON null. A missing "ok" is caught later by
                    // missingProperty.
                    if (ok == null) {
                        throw Util.unexpectedNull("ok", "ok", reader)
                    }
                }
                1 -> {
                    accepted = nullableListOfStringAdapter.fromJson(reader)
                    // Reading a key clears its bit even when the value is JSON null, so the parsed
                    // null is passed instead of the default.
                    mask0 = mask0 and (2.inv())
                }
                2 -> {
                    rejected = nullableListOfRejectedDtoAdapter.fromJson(reader)
                    mask0 = mask0 and (4.inv())
                }
                3 -> {
                    serverTime = nullableStringAdapter.fromJson(reader)
                    mask0 = mask0 and (8.inv())
                }
                4 -> {
                    configVersion = nullableIntAdapter.fromJson(reader)
                    mask0 = mask0 and (16.inv())
                }
                5 -> {
                    error = nullableStringAdapter.fromJson(reader)
                    mask0 = mask0 and (32.inv())
                }
                -1 -> {
                    // Unknown name, skip it.
                    reader.skipName()
                    reader.skipValue()
                }
            }
        }
        reader.endObject()
        // When all five optional keys are present, -1 with bits 1–5 cleared (2+4+8+16+32 = 62) is
        // 0xFFFFFFC1, so the plain constructor is used.
        if (mask0 == 0xFFFFFFC1.toInt()) {
            // All parameters default value available.
            return ActivityResponse(
                ok = ok ?: throw Util.missingProperty("ok", "ok", reader),
                accepted = accepted,
                rejected = rejected,
                serverTime = serverTime,
                configVersion = configVersion,
                error = error
            )
        }
        // Reflection constructor invocation. Slow path per Moshi codegen.
        @Suppress("UNCHECKED_CAST")
        val localConstructor = constructorRef ?:
            ActivityResponse::class.java.getDeclaredConstructor(
                Boolean::class.javaPrimitiveType,
                List::class.java,
                List::class.java,
                String::class.java,
                Int::class.javaObjectType,
                String::class.java,
                Int::class.javaPrimitiveType,
                Util.DEFAULT_CONSTRUCTOR_MARKER
            ).also { constructorRef = it }
        // Here some optional key was absent, and mask0 tells the synthetic default constructor
        // which arguments to replace. For example, missing only "error" leaves bit 5 set (mask0 =
        // 0xFFFFFFE1).
        return localConstructor.newInstance(
            ok ?: throw Util.missingProperty("ok", "ok", reader),
            accepted,
            rejected,
            serverTime,
            configVersion,
            error,
            mask0,
            /* DefaultConstructorMarker */ null
        )
    }

    override fun toJson(writer: JsonWriter, value_: ActivityResponse?) {
        if (value_ == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        // Every key is written. For null fields the nullable adapters emit null, and the writer's
        // serializeNulls setting decides whether the pair appears.
        writer.beginObject()
        writer.name("ok")
        booleanAdapter.toJson(writer, value_.ok)
        writer.name("accepted")
        nullableListOfStringAdapter.toJson(writer, value_.accepted)
        writer.name("rejected")
        nullableListOfRejectedDtoAdapter.toJson(writer, value_.rejected)
        writer.name("server_time")
        nullableStringAdapter.toJson(writer, value_.serverTime)
        writer.name("config_version")
        nullableIntAdapter.toJson(writer, value_.configVersion)
        writer.name("error")
        nullableStringAdapter.toJson(writer, value_.error)
        writer.endObject()
    }
}
