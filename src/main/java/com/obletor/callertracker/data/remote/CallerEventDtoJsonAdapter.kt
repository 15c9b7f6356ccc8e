/*
 * Converts CallerEventDto to and from a JSON object with the keys uuid, type, at and payload,
 * using Moshi. fromJson collects the fields into locals in any key order. It then builds the
 * object through the plain constructor, or through Kotlin's default-arguments constructor when
 * payload was absent; that constructor is found by reflection and cached. toJson writes all four
 * keys in a fixed order, and the three strings share one adapter.
 */
package com.obletor.callertracker.data.remote

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

@Suppress(
    "DEPRECATION",
    "ArrayInDataClass",
    "EnumEntryName",
    "RedundantVisibilityModifier",
    "UseExpressionBody",
)
internal class CallerEventDtoJsonAdapter(
    moshi: Moshi,
) : JsonAdapter<CallerEventDto>() {
    /**
     * The order matters, because selectName returns 0 to 3 in this sequence and the when branches
     * in fromJson depend on it.
     */
    private val options: JsonReader.Options = JsonReader.Options.of("uuid", "type", "at", "payload")

    private val stringAdapter: JsonAdapter<String> =
        moshi.adapter(
            String::class.java,
            emptySet(),
            "uuid",
        )

    private val payloadAdapter: JsonAdapter<Map<String, Any?>?> =
        moshi.adapter(
            Types.newParameterizedType(
                Map::class.java,
                String::class.java,
                Any::class.java,
            ),
            emptySet(),
            "payload",
        )

    /**
     * Filled lazily on the first read without a payload and reused afterwards; two first reads on
     * different threads may both look it up.
     */
    @Volatile
    private var constructorRef: Constructor<CallerEventDto>? = null

    override fun toString(): String = "GeneratedJsonAdapter(CallerEventDto)"

    override fun fromJson(reader: JsonReader): CallerEventDto {
        var uuid: String? = null
        var type: String? = null
        var at: String? = null
        var payload: Map<String, Any?>? = null
        // With -1 every bit is set; bit 3 stands for payload, the fourth parameter, and is cleared
        // once that key is read.
        var mask: Int = -1
        reader.beginObject()
        while (reader.hasNext()) {
            // Unknown keys give -1 and are skipped along with their values, and a repeated key
            // overwrites the earlier value.
            when (reader.selectName(options)) {
                -1 -> {
                    reader.skipName()
                    reader.skipValue()
                }

                // A JSON null here fails at once, while an absent key only fails after the whole
                // object is read.
                0 ->
                    uuid =
                        stringAdapter.fromJson(reader)
                            ?: throw Util.unexpectedNull("uuid", "uuid", reader)

                1 ->
                    type =
                        stringAdapter.fromJson(reader)
                            ?: throw Util.unexpectedNull("type", "type", reader)

                2 ->
                    at =
                        stringAdapter.fromJson(reader)
                            ?: throw Util.unexpectedNull("at", "at", reader)

                3 -> {
                    payload = payloadAdapter.fromJson(reader)
                    // The bit is cleared even when payload is JSON null, so an explicit null is
                    // kept rather than replaced by the default.
                    mask = mask and 0xFFFFFFF7.toInt()
                }
            }
        }
        reader.endObject()
        // For example, with payload present, -1 and 0xFFFFFFF7 equals 0xFFFFFFF7, so the plain
        // constructor runs; without payload the mask stays -1 and the reflective branch is used.
        if (mask == 0xFFFFFFF7.toInt()) {
            return CallerEventDto(
                uuid = uuid ?: throw Util.missingProperty("uuid", "uuid", reader),
                type = type ?: throw Util.missingProperty("type", "type", reader),
                at = at ?: throw Util.missingProperty("at", "at", reader),
                payload = payload,
            )
        } else {
            @Suppress("UNCHECKED_CAST")
            return run {
                val localConstructor: Constructor<CallerEventDto> =
                    this.constructorRef
                        ?: CallerEventDto::class.java
                            .getDeclaredConstructor(
                                String::class.java,
                                String::class.java,
                                String::class.java,
                                Map::class.java,
                                Int::class.javaPrimitiveType,
                                Util.DEFAULT_CONSTRUCTOR_MARKER,
                            ).also { this.constructorRef = it }
                // Parameters whose mask bit is still set take their declared defaults, and the
                // trailing null fills the marker parameter.
                localConstructor
                    .newInstance(
                        uuid ?: throw Util.missingProperty("uuid", "uuid", reader),
                        type ?: throw Util.missingProperty("type", "type", reader),
                        at ?: throw Util.missingProperty("at", "at", reader),
                        payload,
                        mask,
                        null,
                    )
            }
        }
    }

    override fun toJson(
        writer: JsonWriter,
        value: CallerEventDto?,
    ) {
        if (value == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("uuid")
        stringAdapter.toJson(
            writer,
            value.uuid,
        )
        writer.name("type")
        stringAdapter.toJson(
            writer,
            value.type,
        )
        writer.name("at")
        stringAdapter.toJson(
            writer,
            value.at,
        )
        // The key is written even when payload is null, leaving the encoding of the value to
        // payloadAdapter.
        writer.name("payload")
        payloadAdapter.toJson(
            writer,
            value.payload,
        )
        writer.endObject()
    }
}
