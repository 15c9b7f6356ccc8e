/*
 * Converts an AttemptsRequest to and from a JSON object whose only known key, attempts, holds a
 * list. Each element is handled by whatever adapter the Moshi instance supplies for AttemptDto.
 */
package com.obletor.callertracker.data.remote

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import com.squareup.moshi.internal.Util

class AttemptsRequestJsonAdapter(
  moshi: Moshi
) : JsonAdapter<AttemptsRequest>() {
  private val options: JsonReader.Options = JsonReader.Options.of("attempts")

  private val listOfAttemptDtoAdapter: JsonAdapter<List<AttemptDto>> =
      moshi.adapter(Types.newParameterizedType(List::class.java, AttemptDto::class.java),
      emptySet(), "attempts")

  override fun toString(): String = "GeneratedJsonAdapter(AttemptsRequest)"

  override fun fromJson(reader: JsonReader): AttemptsRequest {
    var attempts: List<AttemptDto>? = null
    reader.beginObject()
    while (reader.hasNext()) {
      when (reader.selectName(options)) {
        // A JSON null list is rejected here, while any other key is skipped.
        0 -> attempts = listOfAttemptDtoAdapter.fromJson(reader) ?: throw
            Util.unexpectedNull("attempts", "attempts", reader)
        -1 -> {
          // Unknown name, skip it.
          reader.skipName()
          reader.skipValue()
        }
      }
    }
    reader.endObject()
    // Reached only after the whole object is read, so a body without attempts fails with
    // missingProperty; an empty list is accepted.
    return AttemptsRequest(
        attempts = attempts ?: throw Util.missingProperty("attempts", "attempts", reader),
    )
  }

  /**
   * Always writes the attempts key, even for an empty list.
   */
  override fun toJson(writer: JsonWriter, value_: AttemptsRequest?) {
    if (value_ == null) {
      throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
    }
    writer.beginObject()
    writer.name("attempts")
    listOfAttemptDtoAdapter.toJson(writer, value_.attempts)
    writer.endObject()
  }
}
