/*
 * Converts ActivityRequest to and from a JSON object that holds one "activities" array, handing
 * each element to the ActivityDto adapter that Moshi supplies for List<ActivityDto>. On read,
 * unknown keys are skipped, and a null or absent array fails.
 */
package com.obletor.callertracker.data.remote

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import com.squareup.moshi.internal.Util
import kotlin.collections.emptySet

internal class ActivityRequestJsonAdapter(
  moshi: Moshi,
) : JsonAdapter<ActivityRequest>() {
  private val options: JsonReader.Options = JsonReader.Options.of("activities")

  /**
   * Built with Types.newParameterizedType so that Moshi resolves the element type ActivityDto and
   * uses its adapter for each entry.
   */
  private val listOfActivityDtoAdapter: JsonAdapter<List<ActivityDto>> =
      moshi.adapter(Types.newParameterizedType(List::class.java, ActivityDto::class.java),
      emptySet(), "activities")

  override fun toString(): String = buildString(37) {
      append("GeneratedJsonAdapter(").append("ActivityRequest").append(')')
  }

  override fun fromJson(reader: JsonReader): ActivityRequest {
    var activities: List<ActivityDto>? = null
    reader.beginObject()
    while (reader.hasNext()) {
      when (reader.selectName(options)) {
        0 -> {
          activities = listOfActivityDtoAdapter.fromJson(reader)
          // An explicit null fails here with unexpectedNull; a missing key fails at construction
          // with missingProperty.
          if (activities == null) {
            throw Util.unexpectedNull("activities", "activities", reader)
          }
        }
        -1 -> {
          // Unknown name, skip.
          reader.skipName()
          // Skipping both the name and the value leaves the reader at the next key.
          reader.skipValue()
        }
      }
    }
    reader.endObject()
    // The single field has no default, so the plain constructor always suffices and no mask is
    // needed.
    return ActivityRequest(
        activities = activities ?: throw Util.missingProperty("activities", "activities", reader)
    )
  }

  override fun toJson(writer: JsonWriter, `value`: ActivityRequest?) {
    if (`value` == null) {
      throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
    }
    writer.beginObject()
    writer.name("activities")
    // An empty list is written as an empty array.
    listOfActivityDtoAdapter.toJson(writer, `value`.activities)
    writer.endObject()
  }
}
