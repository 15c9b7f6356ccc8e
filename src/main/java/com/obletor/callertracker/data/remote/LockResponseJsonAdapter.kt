/*
 * Converts a lock response between JSON and `LockResponse` with Moshi, pairing each JSON key with
 * one constructor property. `fromJson` reads keys in any order into local variables and clears one
 * bit of `mask1` for each optional key it sees. Once the object ends, it builds the result
 * directly if every optional key appeared. Otherwise it calls a cached synthetic defaults
 * constructor through reflection. `toJson` writes the same thirteen keys back in a fixed order.
 */
package com.obletor.callertracker.data.remote

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

/**
 * Holds one delegate adapter per distinct property type; delegates are shared between properties
 * of the same type, so one instance serves several keys.
 */
class LockResponseJsonAdapter(moshi: Moshi) : JsonAdapter<LockResponse>() {

    @Volatile
    private var constructorRef: Constructor<LockResponse>? = null

    /**
     * The position of each name is the index `selectName` returns, so the `when` branches in
     * `fromJson` depend on this exact order.
     */
    private val options: JsonReader.Options = JsonReader.Options.of(
        "ok",
        "accepted",
        "rejected",
        "lead_id",
        "locked_until",
        "locked_by",
        "holder_id",
        "holder_name",
        "retry_after_sec",
        "results",
        "server_time",
        "config_version",
        "error"
    )

    /**
     * Non-null Boolean adapter for the required `ok` key; a JSON null here returns null and is
     * turned into `unexpectedNull` below.
     */
    private val booleanAdapter: JsonAdapter<Boolean> =
        moshi.adapter(Boolean::class.javaPrimitiveType!!, emptySet(), "ok")

    private val nullableListOfStringAdapter: JsonAdapter<List<String>?> =
        moshi.adapter(
            Types.newParameterizedType(List::class.java, String::class.java),
            emptySet(),
            "accepted"
        )

    private val nullableListOfRejectedDtoAdapter: JsonAdapter<List<RejectedDto>?> =
        moshi.adapter(
            Types.newParameterizedType(List::class.java, RejectedDto::class.java),
            emptySet(),
            "rejected"
        )

    /**
     * Shared by `lead_id` and `holder_id`; the trailing name argument only labels this adapter, it
     * does not tie it to one key.
     */
    private val nullableLongAdapter: JsonAdapter<Long?> =
        moshi.adapter(Long::class.javaObjectType, emptySet(), "leadIdRaw")

    /**
     * Shared by `locked_until`, `holder_name`, `server_time` and `error`.
     */
    private val nullableStringAdapter: JsonAdapter<String?> =
        moshi.adapter(String::class.java, emptySet(), "lockedUntilRaw")

    private val nullableLockHolderDtoAdapter: JsonAdapter<LockHolderDto?> =
        moshi.adapter(LockHolderDto::class.java, emptySet(), "lockedByRaw")

    private val nullableIntAdapter: JsonAdapter<Int?> =
        moshi.adapter(Int::class.javaObjectType, emptySet(), "retryAfterSec")

    private val nullableListOfLockResultDtoAdapter: JsonAdapter<List<LockResultDto>?> =
        moshi.adapter(
            Types.newParameterizedType(List::class.java, LockResultDto::class.java),
            emptySet(),
            "results"
        )

    override fun toString(): String = "GeneratedJsonAdapter(LockResponse)"

    public override fun fromJson(reader: JsonReader): LockResponse {
        var ok: Boolean? = null
        // Starts with all 32 bits set; bit n (for n from 1 to 12) is cleared when the key at
        // options index n is read, even if its value was JSON null.
        var mask1 = -1
        var accepted: List<String>? = null
        var rejected: List<RejectedDto>? = null
        var leadIdRaw: Long? = null
        var lockedUntilRaw: String? = null
        var lockedByRaw: LockHolderDto? = null
        var holderId: Long? = null
        var holderName: String? = null
        var retryAfterSec: Int? = null
        var results: List<LockResultDto>? = null
        var serverTime: String? = null
        var configVersion: Int? = null
        var error: String? = null

        reader.beginObject()
        while (reader.hasNext()) {
            // Returns the matching options index, or -1 for a key not in the list.
            when (reader.selectName(options)) {
                -1 -> {
                    // Unknown keys are consumed and ignored; a repeated known key just overwrites
                    // the earlier value.
                    reader.skipName()
                    reader.skipValue()
                }
                0 -> {
                    // `ok` clears no mask bit because it has no default; its absence is caught
                    // after the loop instead.
                    ok = booleanAdapter.fromJson(reader)
                        ?: throw Util.unexpectedNull("ok", "ok", reader)
                }
                1 -> {
                    accepted = nullableListOfStringAdapter.fromJson(reader)
                    // Clears bit 1 (0x2); each later branch clears the next bit up, ending with
                    // bit 12 (0x1000) for `error`.
                    mask1 = mask1 and 0xFFFFFFFD.toInt()
                }
                2 -> {
                    rejected = nullableListOfRejectedDtoAdapter.fromJson(reader)
                    mask1 = mask1 and 0xFFFFFFFB.toInt()
                }
                3 -> {
                    leadIdRaw = nullableLongAdapter.fromJson(reader)
                    mask1 = mask1 and 0xFFFFFFF7.toInt()
                }
                4 -> {
                    lockedUntilRaw = nullableStringAdapter.fromJson(reader)
                    mask1 = mask1 and 0xFFFFFFEF.toInt()
                }
                5 -> {
                    lockedByRaw = nullableLockHolderDtoAdapter.fromJson(reader)
                    mask1 = mask1 and 0xFFFFFFDF.toInt()
                }
                6 -> {
                    holderId = nullableLongAdapter.fromJson(reader)
                    mask1 = mask1 and 0xFFFFFFBF.toInt()
                }
                7 -> {
                    holderName = nullableStringAdapter.fromJson(reader)
                    mask1 = mask1 and 0xFFFFFF7F.toInt()
                }
                8 -> {
                    retryAfterSec = nullableIntAdapter.fromJson(reader)
                    mask1 = mask1 and 0xFFFFFEFF.toInt()
                }
                9 -> {
                    results = nullableListOfLockResultDtoAdapter.fromJson(reader)
                    mask1 = mask1 and 0xFFFFFDFF.toInt()
                }
                10 -> {
                    serverTime = nullableStringAdapter.fromJson(reader)
                    mask1 = mask1 and 0xFFFFFBFF.toInt()
                }
                11 -> {
                    configVersion = nullableIntAdapter.fromJson(reader)
                    mask1 = mask1 and 0xFFFFF7FF.toInt()
                }
                12 -> {
                    error = nullableStringAdapter.fromJson(reader)
                    mask1 = mask1 and 0xFFFFEFFF.toInt()
                }
            }
        }
        reader.endObject()

        // With all twelve optional keys present, bits 1 to 12 are clear and the mask is
        // 0xFFFFE001. Example: a body with only `ok` and `accepted` leaves 0xFFFFFFFD, so this
        // branch runs.
        if (mask1 != 0xFFFFE001.toInt()) {
            // Some optional fields were absent: go through the synthetic
            // defaults constructor, passing the mask of missing fields.
            var ctor: Constructor<LockResponse>? = constructorRef
            if (ctor == null) {
                // The requested signature is sixteen property types, then an `int` bit mask, then
                // the marker type; if the class's declared parameters differ in order or type,
                // this throws `NoSuchMethodException`.
                ctor = LockResponse::class.java.getDeclaredConstructor(
                    java.lang.Boolean.TYPE,
                    List::class.java,
                    List::class.java,
                    Long::class.javaObjectType,
                    String::class.java,
                    LockHolderDto::class.java,
                    Long::class.javaObjectType,
                    String::class.java,
                    Int::class.javaObjectType,
                    List::class.java,
                    String::class.java,
                    Int::class.javaObjectType,
                    String::class.java,
                    LockHolderDto::class.java,
                    String::class.java,
                    Long::class.javaObjectType,
                    Int::class.javaPrimitiveType!!,
                    Util.DEFAULT_CONSTRUCTOR_MARKER
                )
                constructorRef = ctor
            }
            // The required check on `ok` happens only after the constructor lookup, so a missing
            // `ok` still triggers the reflective lookup first.
            val okVal = ok ?: throw Util.missingProperty("ok", "ok", reader)
            // The last three property slots receive null; bits 13 to 15 of the mask are never
            // cleared, so the defaults constructor uses each of those properties' declared
            // defaults instead of the nulls.
            @Suppress("UNCHECKED_CAST")
            return ctor.newInstance(
                okVal,
                accepted,
                rejected,
                leadIdRaw,
                lockedUntilRaw,
                lockedByRaw,
                holderId,
                holderName,
                retryAfterSec,
                results,
                serverTime,
                configVersion,
                error,
                null,
                null,
                null,
                mask1,
                null
            )
        }

        // Fast path when every optional key was seen: a plain constructor call with no reflection,
        // passing only the thirteen read properties.
        return LockResponse(
            ok = ok ?: throw Util.missingProperty("ok", "ok", reader),
            accepted = accepted,
            rejected = rejected,
            leadIdRaw = leadIdRaw,
            lockedUntilRaw = lockedUntilRaw,
            lockedByRaw = lockedByRaw,
            holderId = holderId,
            holderName = holderName,
            retryAfterSec = retryAfterSec,
            results = results,
            serverTime = serverTime,
            configVersion = configVersion,
            error = error
        )
    }

    /**
     * Writes all thirteen keys in options order; a null property is handed to its delegate, and
     * whether the key appears then depends on the writer's null-serialization setting.
     */
    override fun toJson(writer: JsonWriter, value: LockResponse?) {
        if (value == null) {
            // A null `LockResponse` itself is rejected; callers needing a JSON null must wrap the
            // adapter with `nullSafe()`.
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("ok")
        booleanAdapter.toJson(writer, value.ok)
        writer.name("accepted")
        nullableListOfStringAdapter.toJson(writer, value.accepted)
        writer.name("rejected")
        nullableListOfRejectedDtoAdapter.toJson(writer, value.rejected)
        // Key strings here are repeated by hand and must stay identical to the entries in
        // `options` for a value to read back after writing.
        writer.name("lead_id")
        nullableLongAdapter.toJson(writer, value.leadIdRaw)
        writer.name("locked_until")
        nullableStringAdapter.toJson(writer, value.lockedUntilRaw)
        writer.name("locked_by")
        nullableLockHolderDtoAdapter.toJson(writer, value.lockedByRaw)
        writer.name("holder_id")
        nullableLongAdapter.toJson(writer, value.holderId)
        writer.name("holder_name")
        nullableStringAdapter.toJson(writer, value.holderName)
        writer.name("retry_after_sec")
        nullableIntAdapter.toJson(writer, value.retryAfterSec)
        writer.name("results")
        nullableListOfLockResultDtoAdapter.toJson(writer, value.results)
        writer.name("server_time")
        nullableStringAdapter.toJson(writer, value.serverTime)
        writer.name("config_version")
        nullableIntAdapter.toJson(writer, value.configVersion)
        writer.name("error")
        nullableStringAdapter.toJson(writer, value.error)
        writer.endObject()
    }
}
