/*
 * Reads and writes HeartbeatDto as a JSON object with snake_case keys, handing each value to a
 * type-specific Moshi adapter that is fetched once when this adapter is built. fromJson walks the
 * object key by key and keeps each value in a local. For each optional key it sees, it clears one
 * bit of mask0. At the end it calls the primary constructor if every optional key was present, and
 * otherwise a reflective defaulting constructor cached in constructorRef. uuid, at and
 * monitoring_active are required, and a null or absent value for any of them throws.
 */
package com.obletor.callertracker.data.remote

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

class HeartbeatDtoJsonAdapter(
    moshi: Moshi,
) : JsonAdapter<HeartbeatDto>() {
    /**
     * selectName returns the index of a matched key in this list, so the order here must match the
     * branch numbers in fromJson; a key not in the list yields -1.
     */
    private val options: JsonReader.Options = JsonReader.Options.of("uuid", "at",
        "monitoring_active", "battery_optimised", "exact_alarms_allowed", "pending_count",
        "app_version", "device_model", "network_type", "fcm_token")

    private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java, emptySet(),
        "uuid")

    private val booleanAdapter: JsonAdapter<Boolean> =
        moshi.adapter(Boolean::class.javaPrimitiveType, emptySet(), "monitoringActive")

    private val nullableBooleanAdapter: JsonAdapter<Boolean?> =
        moshi.adapter(Boolean::class.javaObjectType, emptySet(), "batteryOptimised")

    private val nullableIntAdapter: JsonAdapter<Int?> = moshi.adapter(Int::class.javaObjectType,
        emptySet(), "pendingCount")

    private val nullableStringAdapter: JsonAdapter<String?> = moshi.adapter(String::class.java,
        emptySet(), "appVersion")

    /**
     * Defaulting constructor, looked up on the first read that lacks an optional key and reused
     * afterwards; concurrent readers may each look it up before the write lands, and the
     * constructors they find are equivalent.
     */
    @Volatile
    private var constructorRef: Constructor<HeartbeatDto>? = null

    override fun fromJson(reader: JsonReader): HeartbeatDto {
        var uuid: String? = null
        var at: String? = null
        var monitoringActive: Boolean? = null
        var batteryOptimised: Boolean? = null
        var exactAlarmsAllowed: Boolean? = null
        var pendingCount: Int? = null
        var appVersion: String? = null
        var deviceModel: String? = null
        var networkType: String? = null
        var fcmToken: String? = null
        // Starts with every bit set. Bits 3 to 9 map to the seven optional parameters in
        // declaration order, and a bit is cleared when its key appears, even with an explicit
        // null, so that null is passed instead of the parameter's default.
        var mask0 = -1
        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                0 -> {
                    uuid = stringAdapter.fromJson(reader)
                    // A JSON null for a required key fails right here with the reader's position,
                    // rather than later as a missing property.
                    if (uuid == null) {
                        throw Util.unexpectedNull("uuid", "uuid", reader)
                    }
                }
                1 -> {
                    at = stringAdapter.fromJson(reader)
                    if (at == null) {
                        throw Util.unexpectedNull("at", "at", reader)
                    }
                }
                2 -> {
                    monitoringActive = booleanAdapter.fromJson(reader)
                    if (monitoringActive == null) {
                        throw Util.unexpectedNull("monitoringActive", "monitoring_active", reader)
                    }
                }
                3 -> {
                    batteryOptimised = nullableBooleanAdapter.fromJson(reader)
                    mask0 = mask0 and 0x00000008.inv()
                }
                4 -> {
                    exactAlarmsAllowed = nullableBooleanAdapter.fromJson(reader)
                    mask0 = mask0 and 0x00000010.inv()
                }
                5 -> {
                    pendingCount = nullableIntAdapter.fromJson(reader)
                    mask0 = mask0 and 0x00000020.inv()
                }
                6 -> {
                    appVersion = nullableStringAdapter.fromJson(reader)
                    mask0 = mask0 and 0x00000040.inv()
                }
                7 -> {
                    deviceModel = nullableStringAdapter.fromJson(reader)
                    mask0 = mask0 and 0x00000080.inv()
                }
                8 -> {
                    networkType = nullableStringAdapter.fromJson(reader)
                    mask0 = mask0 and 0x00000100.inv()
                }
                9 -> {
                    fcmToken = nullableStringAdapter.fromJson(reader)
                    mask0 = mask0 and 0x00000200.inv()
                }
                -1 -> {
                    // Unknown name, skip it.
                    reader.skipName()
                    reader.skipValue()
                }
            }
        }
        reader.endObject()
        // All optional properties were present, so the primary constructor can be used directly.
        if (mask0 == 0xfffffc07.toInt()) {
            // Required keys that never appeared are still null at this point and are reported as
            // missing.
            if (uuid == null) {
                throw Util.missingProperty("uuid", "uuid", reader)
            }
            if (at == null) {
                throw Util.missingProperty("at", "at", reader)
            }
            if (monitoringActive == null) {
                throw Util.missingProperty("monitoringActive", "monitoring_active",
                    reader)
            }
            return HeartbeatDto(
                uuid = uuid,
                at = at,
                monitoringActive = monitoringActive,
                batteryOptimised = batteryOptimised,
                exactAlarmsAllowed = exactAlarmsAllowed,
                pendingCount = pendingCount,
                appVersion = appVersion,
                deviceModel = deviceModel,
                networkType = networkType,
                fcmToken = fcmToken,
            )
        } else {
            // Kotlin's defaulting constructor takes the ten parameters plus an Int bit mask and a
            // DefaultConstructorMarker; each set bit makes it use the declared default for that
            // parameter instead of the passed value.
            @Suppress("UNCHECKED_CAST")
            val localConstructor: Constructor<HeartbeatDto> = this.constructorRef ?:
                HeartbeatDto::class.java.getDeclaredConstructor(String::class.java,
                    String::class.java, Boolean::class.javaPrimitiveType,
                    Boolean::class.javaObjectType, Boolean::class.javaObjectType,
                    Int::class.javaObjectType, String::class.java, String::class.java,
                    String::class.java, String::class.java, Int::class.javaPrimitiveType,
                    Util.DEFAULT_CONSTRUCTOR_MARKER).also {
                this.constructorRef = it
            }
            // These checks run after the lookup, so a read that fails on a missing key still
            // caches the constructor.
            if (uuid == null) {
                throw Util.missingProperty("uuid", "uuid", reader)
            }
            if (at == null) {
                throw Util.missingProperty("at", "at", reader)
            }
            if (monitoringActive == null) {
                throw Util.missingProperty("monitoringActive", "monitoring_active",
                    reader)
            }
            // The trailing null fills the marker slot, which only serves to give this constructor
            // a distinct signature.
            return localConstructor.newInstance(
                uuid,
                at,
                monitoringActive,
                batteryOptimised,
                exactAlarmsAllowed,
                pendingCount,
                appVersion,
                deviceModel,
                networkType,
                fcmToken,
                mask0,
                null
            )
        }
    }

    /**
     * Null is rejected here instead of written as JSON null; wrapping the adapter with nullSafe()
     * handles that case before this method is reached.
     */
    override fun toJson(writer: JsonWriter, value_: HeartbeatDto?) {
        if (value_ == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        // All ten keys are written in a fixed order, null values included; whether a null actually
        // appears in the output depends on the writer's serializeNulls setting.
        writer.beginObject()
        writer.name("uuid")
        stringAdapter.toJson(writer, value_.uuid)
        writer.name("at")
        stringAdapter.toJson(writer, value_.at)
        writer.name("monitoring_active")
        booleanAdapter.toJson(writer, value_.monitoringActive)
        writer.name("battery_optimised")
        nullableBooleanAdapter.toJson(writer, value_.batteryOptimised)
        writer.name("exact_alarms_allowed")
        nullableBooleanAdapter.toJson(writer, value_.exactAlarmsAllowed)
        writer.name("pending_count")
        nullableIntAdapter.toJson(writer, value_.pendingCount)
        writer.name("app_version")
        nullableStringAdapter.toJson(writer, value_.appVersion)
        writer.name("device_model")
        nullableStringAdapter.toJson(writer, value_.deviceModel)
        writer.name("network_type")
        nullableStringAdapter.toJson(writer, value_.networkType)
        writer.name("fcm_token")
        nullableStringAdapter.toJson(writer, value_.fcmToken)
        writer.endObject()
    }

    /**
     * The capacity of 34 matches the exact length of the returned text.
     */
    override fun toString(): String = buildString(34) {
        append("GeneratedJsonAdapter(").append("HeartbeatDto").append(')')
    }
}
