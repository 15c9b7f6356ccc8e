/*
 * Converts DeletedIdsDto to and from a JSON object with six list-valued keys, which are matched by
 * their position in options. fromJson reads the object once. It stores each recognised key's list
 * and clears that key's bit in a mask. The mask then chooses between the plain constructor and the
 * Kotlin default-argument constructor, which is found by reflection and cached in constructorRef.
 * toJson writes all six keys in a fixed order through the same two list adapters.
 */
package com.obletor.callertracker.data.remote

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor
import kotlin.collections.emptySet

class DeletedIdsDtoJsonAdapter(
    moshi: Moshi
) : JsonAdapter<DeletedIdsDto>() {
    /**
     * The position of each name here is the index that selectName returns, so this order must stay
     * in step with the when branches in fromJson.
     */
    private val options: JsonReader.Options = JsonReader.Options.of("leads", "followups",
        "notifications", "note_templates", "campaigns", "attempts")

    /**
     * This adapter is shared by leads, note_templates and campaigns, and the list elements are
     * declared as boxed Long.
     */
    private val nullableListOfLongAdapter: JsonAdapter<List<Long>?> =
        moshi.adapter(Types.newParameterizedType(List::class.java, Long::class.javaObjectType),
        emptySet(), "leads")

    private val nullableListOfStringAdapter: JsonAdapter<List<String>?> =
        moshi.adapter(Types.newParameterizedType(List::class.java, String::class.java),
        emptySet(), "followups")

    @Volatile
    private var constructorRef: Constructor<DeletedIdsDto>? = null

    override fun toString(): String = buildString(35) {
        append("GeneratedJsonAdapter(").append("DeletedIdsDto").append(')') }

    override fun fromJson(reader: JsonReader): DeletedIdsDto? {
        var leads: List<Long>? = null
        var followups: List<String>? = null
        var notifications: List<String>? = null
        var noteTemplates: List<Long>? = null
        var campaigns: List<Long>? = null
        var attempts: List<String>? = null
        // The mask starts with every bit set, and bit n is cleared when the key at options index n
        // is read. A key whose value is JSON null still clears its bit, so the null is passed on,
        // while a key that is absent keeps its constructor default.
        var mask0 = -1
        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                0 -> {
                    leads = nullableListOfLongAdapter.fromJson(reader)
                    mask0 = mask0 and 0xfffffffe.toInt()
                }
                1 -> {
                    followups = nullableListOfStringAdapter.fromJson(reader)
                    mask0 = mask0 and 0xfffffffd.toInt()
                }
                2 -> {
                    notifications = nullableListOfStringAdapter.fromJson(reader)
                    mask0 = mask0 and 0xfffffffb.toInt()
                }
                3 -> {
                    noteTemplates = nullableListOfLongAdapter.fromJson(reader)
                    mask0 = mask0 and 0xfffffff7.toInt()
                }
                4 -> {
                    campaigns = nullableListOfLongAdapter.fromJson(reader)
                    mask0 = mask0 and 0xffffffef.toInt()
                }
                5 -> {
                    attempts = nullableListOfStringAdapter.fromJson(reader)
                    mask0 = mask0 and 0xffffffdf.toInt()
                }
                -1 -> {
                    // selectName returned -1 for a key it does not know and left the name unread,
                    // so both the name and its value must be skipped.
                    reader.skipName()
                    reader.skipValue()
                }
            }
        }
        reader.endObject()
        // 0xffffffc0 means the low six bits are all clear, so every key was present. For example,
        // with only leads and attempts, bits 0 and 5 are cleared, giving 0xffffffde, so the
        // reflective path runs instead.
        if (mask0 == 0xffffffc0.toInt()) {
            return DeletedIdsDto(
                leads = leads,
                followups = followups,
                notifications = notifications,
                noteTemplates = noteTemplates,
                campaigns = campaigns,
                attempts = attempts
            )
        } else {
            // The synthetic constructor takes the six lists, then the Int mask, then a marker that
            // is passed as null. Each bit still set in the mask makes it use the declared default
            // for that parameter.
            val localConstructor: Constructor<DeletedIdsDto> = this.constructorRef ?:
                DeletedIdsDto::class.java.getDeclaredConstructor(List::class.java,
                List::class.java, List::class.java, List::class.java, List::class.java,
                List::class.java, Int::class.javaPrimitiveType, Util.DEFAULT_CONSTRUCTOR_MARKER)
                    .also { this.constructorRef = it }
            return localConstructor.newInstance(leads, followups, notifications,
                noteTemplates, campaigns, attempts, mask0, null)
        }
    }

    override fun toJson(writer: JsonWriter, value: DeletedIdsDto?) {
        if (value == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        // Every key is named even when its list is null, and the writer's serializeNulls setting
        // decides whether null is written or the pair is dropped.
        writer.beginObject()
        writer.name("leads")
        nullableListOfLongAdapter.toJson(writer, value.leads)
        writer.name("followups")
        nullableListOfStringAdapter.toJson(writer, value.followups)
        writer.name("notifications")
        nullableListOfStringAdapter.toJson(writer, value.notifications)
        writer.name("note_templates")
        nullableListOfLongAdapter.toJson(writer, value.noteTemplates)
        writer.name("campaigns")
        nullableListOfLongAdapter.toJson(writer, value.campaigns)
        writer.name("attempts")
        nullableListOfStringAdapter.toJson(writer, value.attempts)
        writer.endObject()
    }
}
