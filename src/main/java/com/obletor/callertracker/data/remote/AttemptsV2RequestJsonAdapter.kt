/*
 * Reads and writes AttemptsV2Request as a JSON object whose only known key is "attempts",
 * delegating the array to an AttemptV2Dto list adapter obtained from the Moshi instance at
 * construction. Unknown keys are skipped when reading. The attempts property has no default, so it
 * is required, and the result is built directly without reflection.
 */
package com.obletor.callertracker.data.remote

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import com.squareup.moshi.internal.Util

class AttemptsV2RequestJsonAdapter(
  moshi: Moshi
) : JsonAdapter<AttemptsV2Request>() {
  /**
   * Position 0 here is the branch that fromJson uses for "attempts".
   */
  private val options: JsonReader.Options = JsonReader.Options.of("attempts")

  private val listOfAttemptV2DtoAdapter: JsonAdapter<List<AttemptV2Dto>> =
      moshi.adapter(Types.newParameterizedType(List::class.java, AttemptV2Dto::class.java),
      emptySet(), "attempts")

  override fun toString(): String = buildString(39) {
      append("GeneratedJsonAdapter(").append("AttemptsV2Request").append(')') }

  override fun fromJson(reader: JsonReader): AttemptsV2Request {
    var attempts: List<AttemptV2Dto>? = null
    reader.beginObject()
    while (reader.hasNext()) {
      when (reader.selectName(options)) {
        -1 -> {
          // Unknown name, skip it.
          reader.skipName()
          reader.skipValue()
        }
        0 -> {
          // A JSON null throws here. An absent key throws after endObject, so both cases fail,
          // while an empty array is accepted.
          attempts = listOfAttemptV2DtoAdapter.fromJson(reader) ?: throw
              Util.unexpectedNull("attempts", "attempts", reader)
        }
      }
    }
    reader.endObject()
    return AttemptsV2Request(
      attempts = attempts ?: throw Util.missingProperty("attempts", "attempts", reader)
    )
  }

  override fun toJson(writer: JsonWriter, value: AttemptsV2Request?) {
    // Callers needing nullable values must wrap the adapter with nullSafe.
    if (value == null) {
      throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
    }
    writer.beginObject()
    writer.name("attempts")
    listOfAttemptV2DtoAdapter.toJson(writer, value.attempts)
    writer.endObject()
  }
}
