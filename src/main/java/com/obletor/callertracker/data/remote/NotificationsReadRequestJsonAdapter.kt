/*
 * Converts NotificationsReadRequest to and from a JSON object whose only recognised key is
 * "notifications". The list itself is handled by a List<NotificationReadDto> adapter obtained from
 * the Moshi instance. fromJson matches keys by their index in options, skips unknown ones, and
 * requires the list to be present and non-null; toJson writes the same single key back.
 */
package com.obletor.callertracker.data.remote

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import com.squareup.moshi.internal.Util

class NotificationsReadRequestJsonAdapter(moshi: Moshi) : JsonAdapter<NotificationsReadRequest>() {
    private val options: JsonReader.Options = JsonReader.Options.of("notifications")

    private val listOfNotificationReadDtoAdapter: JsonAdapter<List<NotificationReadDto>> =
        moshi.adapter(Types.newParameterizedType(List::class.java, NotificationReadDto::class.java),
            emptySet(), "notifications")

    override fun toString(): String = "GeneratedJsonAdapter(NotificationsReadRequest)"

    override fun fromJson(reader: JsonReader): NotificationsReadRequest {
        var notifications: List<NotificationReadDto>? = null
        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                // A JSON null here fails at once with unexpectedNull, and if the key appears more
                // than once, the last value read wins.
                0 -> notifications = listOfNotificationReadDtoAdapter.fromJson(reader) ?: throw
                    Util.unexpectedNull("notifications", "notifications", reader)
                -1 -> {
                    // Unknown name, skip it.
                    reader.skipName()
                    reader.skipValue()
                }
            }
        }
        reader.endObject()
        // Reaching this point without ever seeing the key throws missingProperty, so an empty
        // object {} fails rather than producing an empty list.
        return NotificationsReadRequest(
            notifications = notifications ?: throw Util.missingProperty("notifications",
                "notifications", reader)
        )
    }

    override fun toJson(writer: JsonWriter, value_: NotificationsReadRequest?) {
        if (value_ == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("notifications")
        listOfNotificationReadDtoAdapter.toJson(writer, value_.notifications)
        writer.endObject()
    }
}
