/*
 * Reads and writes QuickPickDto for Moshi under the keys "label" and "offset_min". fromJson clears
 * mask bit 0 or 1 for each key it meets. With both keys present it calls the constructor directly.
 * Otherwise it passes the mask to the default-arguments constructor, cached in constructorRef, so
 * a missing key keeps the property's null default. Unknown keys are skipped and no key is
 * required.
 */
package com.obletor.callertracker.data.remote

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

class QuickPickDtoJsonAdapter(moshi: Moshi) : JsonAdapter<QuickPickDto>() {
    private val options: JsonReader.Options = JsonReader.Options.of("label", "offset_min")

    private val nullableStringAdapter: JsonAdapter<String?> =
        moshi.adapter(String::class.java, emptySet(), "label")

    private val nullableIntAdapter: JsonAdapter<Int?> = moshi.adapter(Int::class.javaObjectType,
        emptySet(), "offsetMin")

    @Volatile
    private var constructorRef: Constructor<QuickPickDto>? = null

    override fun toString(): String = buildString(34) {
        append("GeneratedJsonAdapter(").append("QuickPickDto").append(')') }

    override fun fromJson(reader: JsonReader): QuickPickDto? {
        var label: String? = null
        var offsetMin: Int? = null
        // For example, {"label":"x"} clears only bit 0, leaving 0x1.inv(), which fails the
        // 0x3.inv() check below and takes the reflective path.
        var mask: Int = -1
        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                -1 -> {
                    // Unknown name, skip it.
                    reader.skipName()
                    reader.skipValue()
                }
                0 -> {
                    label = nullableStringAdapter.fromJson(reader)
                    mask = mask and 0x1.inv()
                }
                1 -> {
                    // A present but null or negative offset is stored as given; only isUsable
                    // rejects it later.
                    offsetMin = nullableIntAdapter.fromJson(reader)
                    mask = mask and 0x2.inv()
                }
            }
        }
        reader.endObject()
        if (mask == 0x3.inv()) {
            return QuickPickDto(
                label = label,
                offsetMin = offsetMin
            )
        } else {
            val localConstructor: Constructor<QuickPickDto> = this.constructorRef ?:
                QuickPickDto::class.java.getDeclaredConstructor(String::class.java,
                    Int::class.javaObjectType, Int::class.javaPrimitiveType,
                    Util.DEFAULT_CONSTRUCTOR_MARKER).also {
                    this.constructorRef = it
                }
            // The bits still set tell QuickPickDto to use its declared null default for each
            // absent key; the last null fills the marker slot.
            return localConstructor.newInstance(label, offsetMin, mask, null)
        }
    }

    /**
     * Both names are written every time, and null values go through the writer's serializeNulls
     * setting.
     */
    override fun toJson(writer: JsonWriter, value_: QuickPickDto?) {
        if (value_ == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("label")
        nullableStringAdapter.toJson(writer, value_.label)
        writer.name("offset_min")
        nullableIntAdapter.toJson(writer, value_.offsetMin)
        writer.endObject()
    }
}
