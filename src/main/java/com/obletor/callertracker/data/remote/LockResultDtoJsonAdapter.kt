/*
 * Converts a `LockResultDto` entry between JSON and the data class with Moshi. All nine properties
 * are optional and nullable, so `fromJson` never fails on a missing key. It records which keys
 * appeared in a bit mask and picks a construction path from that mask. `toJson` emits the nine
 * keys in fixed order.
 */
package com.obletor.callertracker.data.remote

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

/**
 * Four delegate adapters cover the nine properties; the String one serves five keys and the
 * Boolean one serves two.
 */
class LockResultDtoJsonAdapter(moshi: Moshi) : JsonAdapter<LockResultDto>() {

    /**
     * Lazily holds the reflected defaults constructor so `getDeclaredConstructor` is not repeated
     * on every partial object.
     */
    @Volatile
    private var constructorRef: Constructor<LockResultDto>? = null

    /**
     * Each name's position is the index matched in the `when` below, so reordering this list
     * without the branches would store values in the wrong variables.
     */
    private val options: JsonReader.Options = JsonReader.Options.of(
        "uuid",
        "status",
        "lead_id",
        "action",
        "locked_until",
        "expires_in_sec",
        "renewed",
        "released",
        "reason"
    )

    private val nullableStringAdapter: JsonAdapter<String?> =
        moshi.adapter(String::class.java, emptySet(), "uuid")

    private val nullableLongAdapter: JsonAdapter<Long?> =
        moshi.adapter(Long::class.javaObjectType, emptySet(), "leadId")

    private val nullableIntAdapter: JsonAdapter<Int?> =
        moshi.adapter(Int::class.javaObjectType, emptySet(), "expiresInSec")

    /**
     * Nullable Boolean adapter, so JSON null for `renewed` or `released` becomes null rather than
     * an error.
     */
    private val nullableBooleanAdapter: JsonAdapter<Boolean?> =
        moshi.adapter(Boolean::class.javaObjectType, emptySet(), "renewed")

    override fun toString(): String = "GeneratedJsonAdapter(LockResultDto)"

    public override fun fromJson(reader: JsonReader): LockResultDto {
        // Every bit starts set; bits 0 to 8 track, in options order, whether each key was read.
        var mask1 = -1
        var uuid: String? = null
        var status: String? = null
        var leadId: Long? = null
        var action: String? = null
        var lockedUntil: String? = null
        var expiresInSec: Int? = null
        var renewed: Boolean? = null
        var released: Boolean? = null
        var reason: String? = null

        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                -1 -> {
                    // Keys outside the nine known names are skipped along with their values,
                    // including nested objects.
                    reader.skipName()
                    reader.skipValue()
                }
                0 -> {
                    uuid = nullableStringAdapter.fromJson(reader)
                    // Unlike `ok` in `LockResponse`, even the first key clears a bit (0x1),
                    // because no property here is required.
                    mask1 = mask1 and 0xFFFFFFFE.toInt()
                }
                1 -> {
                    status = nullableStringAdapter.fromJson(reader)
                    mask1 = mask1 and 0xFFFFFFFD.toInt()
                }
                2 -> {
                    leadId = nullableLongAdapter.fromJson(reader)
                    mask1 = mask1 and 0xFFFFFFFB.toInt()
                }
                3 -> {
                    action = nullableStringAdapter.fromJson(reader)
                    mask1 = mask1 and 0xFFFFFFF7.toInt()
                }
                4 -> {
                    lockedUntil = nullableStringAdapter.fromJson(reader)
                    mask1 = mask1 and 0xFFFFFFEF.toInt()
                }
                5 -> {
                    expiresInSec = nullableIntAdapter.fromJson(reader)
                    mask1 = mask1 and 0xFFFFFFDF.toInt()
                }
                6 -> {
                    renewed = nullableBooleanAdapter.fromJson(reader)
                    mask1 = mask1 and 0xFFFFFFBF.toInt()
                }
                7 -> {
                    released = nullableBooleanAdapter.fromJson(reader)
                    mask1 = mask1 and 0xFFFFFF7F.toInt()
                }
                8 -> {
                    reason = nullableStringAdapter.fromJson(reader)
                    mask1 = mask1 and 0xFFFFFEFF.toInt()
                }
            }
        }
        reader.endObject()

        // Reading all nine keys clears bits 0 to 8 and leaves 0xFFFFFE00. Example: a body with
        // only `uuid` and `status` leaves 0xFFFFFFFC, so the reflective path runs. Because every
        // default in `LockResultDto` is null, both paths yield the same field values.
        if (mask1 == 0xFFFFFE00.toInt()) {
            return LockResultDto(
                uuid = uuid,
                status = status,
                leadId = leadId,
                action = action,
                lockedUntil = lockedUntil,
                expiresInSec = expiresInSec,
                renewed = renewed,
                released = released,
                reason = reason
            )
        }
        // Reuses the cached constructor if present; otherwise it looks up nine property types
        // followed by the `int` mask and the marker parameter.
        val ctor: Constructor<LockResultDto> = constructorRef ?: run {
            val tempCtor = LockResultDto::class.java.getDeclaredConstructor(
                String::class.java,
                String::class.java,
                Long::class.javaObjectType,
                String::class.java,
                String::class.java,
                Int::class.javaObjectType,
                Boolean::class.javaObjectType,
                Boolean::class.javaObjectType,
                String::class.java,
                Int::class.javaPrimitiveType!!,
                Util.DEFAULT_CONSTRUCTOR_MARKER
            )
            // Publishes the looked-up constructor to the volatile cache while also returning it
            // for this call.
            tempCtor.also { constructorRef = it }
        }
        // Bits still set in the mask tell the defaults constructor which arguments to replace with
        // their declared defaults; the final null fills the marker slot.
        @Suppress("UNCHECKED_CAST")
        return ctor.newInstance(
            uuid,
            status,
            leadId,
            action,
            lockedUntil,
            expiresInSec,
            renewed,
            released,
            reason,
            mask1,
            null
        )
    }

    /**
     * Mirrors `fromJson` key-for-key, so an object written here reads back into the same nine
     * properties.
     */
    override fun toJson(writer: JsonWriter, value: LockResultDto?) {
        if (value == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("uuid")
        nullableStringAdapter.toJson(writer, value.uuid)
        writer.name("status")
        nullableStringAdapter.toJson(writer, value.status)
        writer.name("lead_id")
        nullableLongAdapter.toJson(writer, value.leadId)
        writer.name("action")
        nullableStringAdapter.toJson(writer, value.action)
        writer.name("locked_until")
        nullableStringAdapter.toJson(writer, value.lockedUntil)
        writer.name("expires_in_sec")
        nullableIntAdapter.toJson(writer, value.expiresInSec)
        writer.name("renewed")
        nullableBooleanAdapter.toJson(writer, value.renewed)
        writer.name("released")
        nullableBooleanAdapter.toJson(writer, value.released)
        writer.name("reason")
        nullableStringAdapter.toJson(writer, value.reason)
        writer.endObject()
    }
}
