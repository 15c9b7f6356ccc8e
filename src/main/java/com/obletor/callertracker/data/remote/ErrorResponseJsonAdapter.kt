/*
 * Converts ErrorResponse to and from a JSON object with the keys ok, error, update_required,
 * download_url and min_version. Reading walks the object once and matches each key against a
 * prebuilt options table. It stores each value in a local and clears that key's bit in a mask,
 * skipping unknown keys. If all five keys were seen, it calls the constructor directly; otherwise
 * a reflectively found constructor receives the mask so that unseen properties take their declared
 * defaults. Writing emits all five names in a fixed order.
 */
package com.obletor.callertracker.data.remote

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

class ErrorResponseJsonAdapter(moshi: Moshi) : JsonAdapter<ErrorResponse>() {
    /**
     * Key order here fixes the indexes that selectName returns and that the when branches in
     * fromJson depend on, so reordering one means reordering the other.
     */
    private val options: JsonReader.Options =
        JsonReader.Options.of("ok", "error", "update_required", "download_url", "min_version")
    private val booleanAdapter: JsonAdapter<Boolean> = moshi.adapter(Boolean::class.java, emptySet(), "ok")
    private val nullableStringAdapter: JsonAdapter<String?> = moshi.adapter(String::class.java, emptySet(), "error")
    private val nullableBooleanAdapter: JsonAdapter<Boolean?> = moshi.adapter(Boolean::class.javaObjectType, emptySet(), "updateRequired")

    /**
     * Filled on the first defaults-path read and reused afterwards; volatile so a constructor
     * stored by one thread is visible to others, and a race only repeats the same lookup.
     */
    @Volatile
    private var constructorRef: Constructor<ErrorResponse>? = null

    override fun fromJson(reader: JsonReader): ErrorResponse {
        var ok: Boolean? = false
        var error: String? = null
        var updateRequired: Boolean? = null
        var downloadUrl: String? = null
        var minVersion: String? = null
        // A set bit n means the property at position n was absent from the JSON. Example: reading
        // only ok and error clears 0x01 and 0x02, leaving mask -4, so the defaults path runs.
        var mask = -1

        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                0 -> {
                    // An explicit JSON null for ok throws rather than keeping the false default.
                    val v = booleanAdapter.fromJson(reader)
                        ?: throw Util.unexpectedNull("ok", "ok", reader)
                    ok = v
                    mask = mask and 0x01.inv()
                }
                1 -> {
                    error = nullableStringAdapter.fromJson(reader)
                    mask = mask and 0x02.inv()
                }
                2 -> {
                    updateRequired = nullableBooleanAdapter.fromJson(reader)
                    mask = mask and 0x04.inv()
                }
                3 -> {
                    downloadUrl = nullableStringAdapter.fromJson(reader)
                    mask = mask and 0x08.inv()
                }
                4 -> {
                    minVersion = nullableStringAdapter.fromJson(reader)
                    mask = mask and 0x10.inv()
                }
                -1 -> { reader.skipName(); reader.skipValue() }
            }
        }
        reader.endObject()

        // -32 is -1 with the low five bits cleared, which happens only when every key was present.
        if (mask == -32) {
            return ErrorResponse(
                ok = ok ?: false,
                error = error,
                updateRequired = updateRequired,
                downloadUrl = downloadUrl,
                minVersion = minVersion,
            )
        }
        val ctor = constructorRef ?: ErrorResponse::class.java.getDeclaredConstructor(
            Boolean::class.java,
            String::class.java,
            Boolean::class.javaObjectType,
            String::class.java,
            String::class.java,
            Int::class.javaPrimitiveType,
            Util.DEFAULT_CONSTRUCTOR_MARKER,
        ).also { constructorRef = it }
        return ctor.newInstance(ok, error, updateRequired, downloadUrl, minVersion, mask, null)
    }

    override fun toJson(writer: JsonWriter, value_: ErrorResponse?) {
        val v = value_ ?: throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        writer.beginObject()
        writer.name("ok")
        booleanAdapter.toJson(writer, v.ok)
        writer.name("error")
        nullableStringAdapter.toJson(writer, v.error)
        writer.name("update_required")
        nullableBooleanAdapter.toJson(writer, v.updateRequired)
        writer.name("download_url")
        nullableStringAdapter.toJson(writer, v.downloadUrl)
        writer.name("min_version")
        nullableStringAdapter.toJson(writer, v.minVersion)
        writer.endObject()
    }

    override fun toString(): String = "GeneratedJsonAdapter(ErrorResponse)"
}
