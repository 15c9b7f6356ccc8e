/*
 * Converts between a lead's JSON object and LeadDto, reading id, name, phone and campaign through
 * delegate adapters built once from Moshi. fromJson requires id and phone and lets name become
 * null when missing. It tracks only campaign in its mask, because campaign is the sole property
 * with a default. The result comes from the primary constructor when campaign was present and from
 * a cached default-filling constructor otherwise.
 */
package com.obletor.callertracker.data.remote

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

class LeadDtoJsonAdapter(moshi: Moshi) : JsonAdapter<LeadDto>() {
    private val options: JsonReader.Options = JsonReader.Options.of("id", "name",
            "phone", "campaign")

    private val longAdapter: JsonAdapter<Long> = moshi.adapter(Long::class.java, emptySet(), "id")

    private val nullableStringAdapter: JsonAdapter<String?> =
            moshi.adapter(String::class.java, emptySet(), "name")

    private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java, emptySet(),
            "phone")

    @Volatile
    private var constructorRef: Constructor<LeadDto>? = null

    override fun toString(): String = "GeneratedJsonAdapter(LeadDto)"

    override fun fromJson(reader: JsonReader): LeadDto {
        var id: Long? = null
        var name: String? = null
        var phone: String? = null
        var campaign: String? = null
        // Only bit 3, campaign's constructor position, is ever cleared; the id, name and phone
        // positions stay set.
        var mask0 = -1
        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                -1 -> {
                    reader.skipName()
                    reader.skipValue()
                }
                0 -> {
                    id = longAdapter.fromJson(reader) ?: throw Util.unexpectedNull("id", "id",
                            reader)
                }
                1 -> {
                    // Not tracked in the mask: name has no default, so a missing key just leaves
                    // null.
                    name = nullableStringAdapter.fromJson(reader)
                }
                2 -> {
                    phone = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("phone",
                            "phone", reader)
                }
                3 -> {
                    campaign = nullableStringAdapter.fromJson(reader)
                    mask0 = mask0 and 0xfffffff7.toInt()
                }
            }
        }
        reader.endObject()
        // Example: {"id":7,"phone":"555"} leaves mask0 at -1 and goes to the else branch, where
        // the set bit 3 makes the constructor apply campaign's default; adding "campaign":"x"
        // gives 0xfffffff7 and the direct call.
        if (mask0 == 0xfffffff7.toInt()) {
            return LeadDto(
                id = id ?: throw Util.missingProperty("id", "id", reader),
                name = name,
                phone = phone ?: throw Util.missingProperty("phone", "phone", reader),
                campaign = campaign
            )
        } else {
            @Suppress("UNCHECKED_CAST")
            val localConstructor: Constructor<LeadDto> = this.constructorRef ?: LeadDto::class.java.getDeclaredConstructor(Long::class.javaPrimitiveType,
                String::class.java, String::class.java, String::class.java, Int::class.javaPrimitiveType,
                Util.DEFAULT_CONSTRUCTOR_MARKER).also { this.constructorRef = it }
            // Arguments follow the declared order id, name, phone, campaign, then the mask and a
            // marker passed as null; a missing id or phone still throws before the call.
            return localConstructor.newInstance(
                id ?: throw Util.missingProperty("id", "id", reader),
                name,
                phone ?: throw Util.missingProperty("phone", "phone", reader),
                campaign,
                mask0,
                null
            )
        }
    }

    /**
     * Writes all four keys in declaration order; whether a null name or campaign is emitted
     * depends on the writer's serializeNulls setting.
     */
    override fun toJson(writer: JsonWriter, value_: LeadDto?) {
        if (value_ == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("id")
        longAdapter.toJson(writer, value_.id)
        writer.name("name")
        nullableStringAdapter.toJson(writer, value_.name)
        writer.name("phone")
        stringAdapter.toJson(writer, value_.phone)
        writer.name("campaign")
        nullableStringAdapter.toJson(writer, value_.campaign)
        writer.endObject()
    }
}
