/*
 * Reads and writes NoteTemplateDto as JSON, handing each value to a Moshi sub-adapter chosen by
 * its type, with one string adapter shared by four fields. fromJson walks the object once, demands
 * a non-null id, and records in a bit mask which optional keys appeared. With every key present it
 * calls the primary constructor; otherwise it uses a cached reflective constructor that applies
 * defaults from the mask. toJson writes all eight keys in a fixed order.
 */
package com.obletor.callertracker.data.remote

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

internal class NoteTemplateDtoJsonAdapter(
    moshi: Moshi,
) : JsonAdapter<NoteTemplateDto>() {
    /**
     * Positions 0 to 7 are the indices selectName returns and the when branches in fromJson switch
     * on.
     */
    private val options: JsonReader.Options = JsonReader.Options.of(
        "id", "label", "body", "disposition", "campaign_id", "sort_order", "active", "updated_at",
    )

    /**
     * Used for id only; the other numbers and the boolean use boxed adapters so they can be null.
     */
    private val longAdapter: JsonAdapter<Long> = moshi.adapter(Long::class.javaPrimitiveType, emptySet(), "id")
    private val nullableStringAdapter: JsonAdapter<String?> =
        moshi.adapter(String::class.java, emptySet(), "label")
    private val nullableLongAdapter: JsonAdapter<Long?> =
        moshi.adapter(Long::class.javaObjectType, emptySet(), "campaignId")
    private val nullableIntAdapter: JsonAdapter<Int?> =
        moshi.adapter(Int::class.javaObjectType, emptySet(), "sortOrder")
    private val nullableBooleanAdapter: JsonAdapter<Boolean?> =
        moshi.adapter(Boolean::class.javaObjectType, emptySet(), "active")

    @Volatile private var constructorRef: Constructor<NoteTemplateDto>? = null

    override fun toString(): String = "GeneratedJsonAdapter(NoteTemplateDto)"

    override fun fromJson(reader: JsonReader): NoteTemplateDto {
        var id: Long? = null
        var label: String? = null
        var body: String? = null
        var disposition: String? = null
        var campaignId: Long? = null
        var sortOrder: Int? = null
        var active: Boolean? = null
        var updatedAt: String? = null
        // Bits still set in mask0 mark optional properties absent from the JSON;
        // "id" is required and has no bit.
        var mask0 = -1

        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                -1 -> { reader.skipName(); reader.skipValue() }
                // A JSON null for id throws here rather than being defaulted; id clears no mask
                // bit because it has no default.
                0 -> id = longAdapter.fromJson(reader) ?: throw Util.unexpectedNull(
                    "id", "id", reader,
                )
                // Bits 1 to 7 follow option indices 1 to 7, leaving bit 0 unused; an explicit JSON
                // null still clears its bit.
                1 -> { label = nullableStringAdapter.fromJson(reader); mask0 = mask0 and 0xFFFFFFFD.toInt() }
                2 -> { body = nullableStringAdapter.fromJson(reader); mask0 = mask0 and 0xFFFFFFFB.toInt() }
                3 -> { disposition = nullableStringAdapter.fromJson(reader); mask0 = mask0 and 0xFFFFFFF7.toInt() }
                4 -> { campaignId = nullableLongAdapter.fromJson(reader); mask0 = mask0 and 0xFFFFFFEF.toInt() }
                5 -> { sortOrder = nullableIntAdapter.fromJson(reader); mask0 = mask0 and 0xFFFFFFDF.toInt() }
                6 -> { active = nullableBooleanAdapter.fromJson(reader); mask0 = mask0 and 0xFFFFFFBF.toInt() }
                7 -> { updatedAt = nullableStringAdapter.fromJson(reader); mask0 = mask0 and 0xFFFFFF7F.toInt() }
            }
        }
        reader.endObject()

        // Equal only when all seven optional keys were seen. For {"id":5,"label":"x"} only bit 1
        // is cleared, mask0 is 0xFFFFFFFD, and control falls through to the reflective path.
        if (mask0 == 0xFFFFFF01.toInt()) {
            // A missing id fails here and on the reflective path alike, so no object is ever built
            // without one.
            val localId = id ?: throw Util.missingProperty("id", "id", reader)
            return NoteTemplateDto(
                id = localId,
                label = label,
                body = body,
                disposition = disposition,
                campaignId = campaignId,
                sortOrder = sortOrder,
                active = active,
                updatedAt = updatedAt,
            )
        }

        // The parameter types mirror the properties (id as primitive long, the nullable numbers
        // and boolean boxed), then the int mask and the marker; any mismatch makes this lookup
        // throw.
        val localConstructor = constructorRef ?: NoteTemplateDto::class.java.getDeclaredConstructor(
            Long::class.javaPrimitiveType,
            String::class.java,
            String::class.java,
            String::class.java,
            Long::class.javaObjectType,
            Int::class.javaObjectType,
            Boolean::class.javaObjectType,
            String::class.java,
            Int::class.javaPrimitiveType,
            Util.DEFAULT_CONSTRUCTOR_MARKER,
        ).also { constructorRef = it }
        return localConstructor.newInstance(
            id ?: throw Util.missingProperty("id", "id", reader),
            label, body, disposition, campaignId, sortOrder, active, updatedAt, mask0, null,
        )
    }

    override fun toJson(writer: JsonWriter, value_: NoteTemplateDto?) {
        if (value_ == null) throw NullPointerException(
            "value_ was null! Wrap in .nullSafe() to write nullable values.",
        )
        // Each key is named in a fixed order and its value goes through the same adapter fromJson
        // reads it with, so the written object maps back the same way.
        writer.beginObject()
        writer.name("id"); longAdapter.toJson(writer, value_.id)
        writer.name("label"); nullableStringAdapter.toJson(writer, value_.label)
        writer.name("body"); nullableStringAdapter.toJson(writer, value_.body)
        writer.name("disposition"); nullableStringAdapter.toJson(writer, value_.disposition)
        writer.name("campaign_id"); nullableLongAdapter.toJson(writer, value_.campaignId)
        writer.name("sort_order"); nullableIntAdapter.toJson(writer, value_.sortOrder)
        writer.name("active"); nullableBooleanAdapter.toJson(writer, value_.active)
        writer.name("updated_at"); nullableStringAdapter.toJson(writer, value_.updatedAt)
        writer.endObject()
    }
}
