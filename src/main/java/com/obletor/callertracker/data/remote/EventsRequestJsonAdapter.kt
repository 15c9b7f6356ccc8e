/*
 * Reads and writes EventsRequest as a JSON object whose only known key is events. The list itself
 * is handled by an adapter for List<CallerEventDto> obtained from the Moshi instance.
 */
package com.obletor.callertracker.data.remote

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import com.squareup.moshi.internal.Util

class EventsRequestJsonAdapter(moshi: Moshi) : JsonAdapter<EventsRequest>() {
    private val options: JsonReader.Options = JsonReader.Options.of("events")
    private val listOfCallerEventDtoAdapter: JsonAdapter<List<CallerEventDto>> =
        moshi.adapter(
            Types.newParameterizedType(List::class.java, CallerEventDto::class.java),
            emptySet(),
            "events",
        )

    override fun fromJson(reader: JsonReader): EventsRequest {
        var events: List<CallerEventDto>? = null
        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                // A JSON null for events is rejected, and if the key repeats, the last value wins.
                0 -> events = listOfCallerEventDtoAdapter.fromJson(reader)
                    ?: throw Util.unexpectedNull("events", "events", reader)
                -1 -> { reader.skipName(); reader.skipValue() }
            }
        }
        reader.endObject()
        // The property has no default, so an object without events fails here instead of yielding
        // an empty list.
        return EventsRequest(events ?: throw Util.missingProperty("events", "events", reader))
    }

    /**
     * Writes the same single-key shape that fromJson reads.
     */
    override fun toJson(writer: JsonWriter, value_: EventsRequest?) {
        val v = value_ ?: throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        writer.beginObject()
        writer.name("events")
        listOfCallerEventDtoAdapter.toJson(writer, v.events)
        writer.endObject()
    }

    override fun toString(): String = "GeneratedJsonAdapter(EventsRequest)"
}
