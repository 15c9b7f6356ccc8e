/*
 * Converts EventsResponse to and from a JSON object with the keys ok, accepted, rejected,
 * server_time, config_version and error. fromJson fills one local per key and skips unknown keys.
 * It records which of the five optional keys appeared by clearing bits in a mask; ok is required
 * and has no bit. If every optional key appeared, the constructor is called directly; otherwise a
 * cached reflective constructor receives the mask so that absent properties take their null
 * defaults. On either path a missing ok throws.
 */
package com.obletor.callertracker.data.remote

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

class EventsResponseJsonAdapter(moshi: Moshi) : JsonAdapter<EventsResponse>() {
    private val options: JsonReader.Options = JsonReader.Options.of("ok", "accepted", "rejected", "server_time", "config_version", "error")
    private val booleanAdapter: JsonAdapter<Boolean> = moshi.adapter(Boolean::class.java, emptySet(), "ok")
    private val nullableListOfStringAdapter: JsonAdapter<List<String>?> =
        moshi.adapter(
            Types.newParameterizedType(List::class.java, String::class.java),
            emptySet(),
            "accepted",
        )
    private val nullableListOfRejectedDtoAdapter: JsonAdapter<List<RejectedDto>?> =
        moshi.adapter(
            Types.newParameterizedType(List::class.java, RejectedDto::class.java),
            emptySet(),
            "rejected",
        )
    /**
     * Used for both serverTime and error.
     */
    private val nullableStringAdapter: JsonAdapter<String?> = moshi.adapter(String::class.java, emptySet(), "serverTime")
    /**
     * Uses the boxed Integer type so the adapter can carry a JSON null for configVersion.
     */
    private val nullableIntAdapter: JsonAdapter<Int?> = moshi.adapter(Int::class.javaObjectType, emptySet(), "configVersion")

    @Volatile
    private var constructorRef: Constructor<EventsResponse>? = null

    override fun fromJson(reader: JsonReader): EventsResponse {
        var ok: Boolean? = null
        var accepted: List<String>? = null
        var rejected: List<RejectedDto>? = null
        var serverTime: String? = null
        var configVersion: Int? = null
        var error: String? = null
        // Bits 0x02 to 0x20 stand for accepted through error, and bit 0x01 is never cleared
        // because ok has no default. Example: a body with only ok and accepted gives -1 with 0x02
        // cleared, which is -3, so the reflective path defaults the other four properties.
        var mask = -1

        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                0 -> {
                    // A JSON null for ok throws at once, while an absent ok is caught after the
                    // loop.
                    ok = booleanAdapter.fromJson(reader)
                        ?: throw Util.unexpectedNull("ok", "ok", reader)
                }
                1 -> {
                    accepted = nullableListOfStringAdapter.fromJson(reader)
                    mask = mask and 0x02.inv()
                }
                2 -> {
                    rejected = nullableListOfRejectedDtoAdapter.fromJson(reader)
                    mask = mask and 0x04.inv()
                }
                3 -> {
                    serverTime = nullableStringAdapter.fromJson(reader)
                    mask = mask and 0x08.inv()
                }
                4 -> {
                    configVersion = nullableIntAdapter.fromJson(reader)
                    mask = mask and 0x10.inv()
                }
                5 -> {
                    error = nullableStringAdapter.fromJson(reader)
                    mask = mask and 0x20.inv()
                }
                -1 -> { reader.skipName(); reader.skipValue() }
            }
        }
        reader.endObject()

        // -63 is -1 with bits 0x02 through 0x20 cleared, so only the untouched ok bit remains set.
        if (mask == -63) {
            return EventsResponse(
                ok = ok ?: throw Util.missingProperty("ok", "ok", reader),
                accepted = accepted,
                rejected = rejected,
                serverTime = serverTime,
                configVersion = configVersion,
                error = error,
            )
        }
        // The parameter types must match the constructor exactly: the six properties, then an int
        // mask, then the marker type; Int::class.javaObjectType matches the nullable
        // configVersion.
        val ctor = constructorRef ?: EventsResponse::class.java.getDeclaredConstructor(
            Boolean::class.java,
            List::class.java,
            List::class.java,
            String::class.java,
            Int::class.javaObjectType,
            String::class.java,
            Int::class.javaPrimitiveType,
            Util.DEFAULT_CONSTRUCTOR_MARKER,
        ).also { constructorRef = it }
        // The trailing null fills the marker parameter.
        return ctor.newInstance(
            ok ?: throw Util.missingProperty("ok", "ok", reader),
            accepted,
            rejected,
            serverTime,
            configVersion,
            error,
            mask,
            null,
        )
    }

    /**
     * Writes all six names every time, passing null values to the nullable adapters.
     */
    override fun toJson(writer: JsonWriter, value_: EventsResponse?) {
        val v = value_ ?: throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        writer.beginObject()
        writer.name("ok")
        booleanAdapter.toJson(writer, v.ok)
        writer.name("accepted")
        nullableListOfStringAdapter.toJson(writer, v.accepted)
        writer.name("rejected")
        nullableListOfRejectedDtoAdapter.toJson(writer, v.rejected)
        writer.name("server_time")
        nullableStringAdapter.toJson(writer, v.serverTime)
        writer.name("config_version")
        nullableIntAdapter.toJson(writer, v.configVersion)
        writer.name("error")
        nullableStringAdapter.toJson(writer, v.error)
        writer.endObject()
    }

    override fun toString(): String = "GeneratedJsonAdapter(EventsResponse)"
}
