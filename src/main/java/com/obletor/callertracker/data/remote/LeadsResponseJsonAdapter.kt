/*
 * Converts LeadsResponse to and from JSON with Moshi's streaming API, following the same scheme as
 * the lead adapter. Keys are matched by index in options, and each optional key clears its mask
 * bit as it is read. The final mask selects either a direct constructor call or a cached
 * reflective constructor that applies defaults. Each element of the lead list is read through
 * Moshi's adapter for LeadDto.
 */
package com.obletor.callertracker.data.remote

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

class LeadsResponseJsonAdapter(
    moshi: Moshi,
) : JsonAdapter<LeadsResponse>() {

    /**
     * Looked up on the first response that lacks an optional key, then reused.
     */
    @Volatile
    private var constructorRef: Constructor<LeadsResponse>? = null

    /**
     * This order fixes the case indices and the mask bits used in fromJson.
     */
    private val options: JsonReader.Options = JsonReader.Options.of(
        "ok",
        "server_time",
        "leads",
        "error",
    )

    /**
     * ok is required: a JSON null throws at once, and an absent ok throws after the object ends.
     */
    private val booleanAdapter: JsonAdapter<Boolean> = moshi.adapter(Boolean::class.javaPrimitiveType!!, emptySet(), "ok")
    private val nullableStringAdapter: JsonAdapter<String?> = moshi.adapter(String::class.java, emptySet(), "serverTime")
    private val listOfLeadDtoAdapter: JsonAdapter<List<LeadDto>?> = moshi.adapter(
        Types.newParameterizedType(List::class.java, LeadDto::class.java),
        emptySet(),
        "leads",
    )

    override fun toString(): String = "GeneratedJsonAdapter(LeadsResponse)"

    override fun fromJson(reader: JsonReader): LeadsResponse {
        var ok: Boolean? = null
        var serverTime: String? = null
        var leads: List<LeadDto>? = null
        var error: String? = null
        var mask = -1

        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                -1 -> { reader.skipName(); reader.skipValue() }
                0 -> ok = booleanAdapter.fromJson(reader) ?: throw Util.unexpectedNull("ok", "ok", reader)
                1 -> { serverTime = nullableStringAdapter.fromJson(reader); mask = mask and -3 }
                2 -> { leads = listOfLeadDtoAdapter.fromJson(reader); mask = mask and -5 }
                3 -> { error = nullableStringAdapter.fromJson(reader); mask = mask and -9 }
            }
        }
        reader.endObject()

        // -15 means bits 1 to 3 are all cleared; for example, an object with only ok and leads
        // leaves the mask at -5, so the reflective path runs and serverTime and error take their
        // null defaults.
        return if (mask == -15) {
            LeadsResponse(
                ok = ok ?: throw Util.missingProperty("ok", "ok", reader),
                serverTime = serverTime,
                leads = leads,
                error = error,
            )
        } else {
            // Default masks: serverTime=bit1, leads=bit2, error=bit3
            val constructor = this.constructorRef ?: LeadsResponse::class.java.getDeclaredConstructor(
                Boolean::class.javaPrimitiveType,
                String::class.java,
                List::class.java,
                String::class.java,
                Int::class.javaPrimitiveType,
                Util.DEFAULT_CONSTRUCTOR_MARKER,
            ).also { this.constructorRef = it }
            // Bit 0 stays set in the mask, but ok has no default, so its read value is used; the
            // final null fills the marker parameter.
            constructor.newInstance(
                ok ?: throw Util.missingProperty("ok", "ok", reader),
                serverTime,
                leads,
                error,
                mask,
                null,
            )
        }
    }

    /**
     * For a non-null value, all four keys are written in options order; a null serverTime, leads
     * or error becomes JSON null or is dropped, depending on the writer's serializeNulls setting.
     */
    override fun toJson(writer: JsonWriter, value: LeadsResponse?) {
        if (value == null) throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        writer.beginObject()
        writer.name("ok"); booleanAdapter.toJson(writer, value.ok)
        writer.name("server_time"); nullableStringAdapter.toJson(writer, value.serverTime)
        writer.name("leads"); listOfLeadDtoAdapter.toJson(writer, value.leads)
        writer.name("error"); nullableStringAdapter.toJson(writer, value.error)
        writer.endObject()
    }
}
