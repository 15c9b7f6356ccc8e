/*
 * Converts a FollowupSnoozeRequest to and from a JSON object whose one key, "snoozes", holds a
 * list of FollowupSnoozeDto. Both directions pass the list through a single nested adapter built
 * in the constructor. Reading skips unknown keys and requires "snoozes" to be present and
 * non-null.
 */
package com.obletor.callertracker.data.remote

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import com.squareup.moshi.internal.Util

public class FollowupSnoozeRequestJsonAdapter(
  moshi: Moshi
) : JsonAdapter<FollowupSnoozeRequest>() {
  private val options: JsonReader.Options = JsonReader.Options.of("snoozes")

  /**
   * The "followups" argument only names the property in error messages, while the JSON key is
   * "snoozes".
   */
  private val listOfFollowupSnoozeDtoAdapter: JsonAdapter<List<FollowupSnoozeDto>> =
      moshi.adapter(Types.newParameterizedType(List::class.java,
      FollowupSnoozeDto::class.java), emptySet(), "followups")

  public override fun toString(): String = buildString(43) {
      append("GeneratedJsonAdapter(").append("FollowupSnoozeRequest").append(')') }

  public override fun fromJson(reader: JsonReader): FollowupSnoozeRequest {
    var followups: List<FollowupSnoozeDto>? = null
    reader.beginObject()
    while (reader.hasNext()) {
      when (reader.selectName(options)) {
        0 -> {
          // A JSON null for "snoozes" throws here rather than being kept. If the key repeats, the
          // last value read wins.
          followups = listOfFollowupSnoozeDtoAdapter.fromJson(reader) ?:
              throw Util.unexpectedNull("followups", "snoozes", reader)
        }
        -1 -> {
          // Unknown name, skip it.
          reader.skipName()
          reader.skipValue()
        }
      }
    }
    reader.endObject()
    // followups is still null only when "snoozes" never appeared, so an object such as {} fails
    // here.
    return FollowupSnoozeRequest(
        followups = followups ?: throw Util.missingProperty("followups", "snoozes", reader)
    )
  }

  public override fun toJson(writer: JsonWriter, value_: FollowupSnoozeRequest?) {
    if (value_ == null) {
      // The adapter does not write JSON null itself, so nullSafe() must wrap it to allow null
      // values.
      throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
    }
    writer.beginObject()
    writer.name("snoozes")
    listOfFollowupSnoozeDtoAdapter.toJson(writer, value_.followups)
    writer.endObject()
  }
}
