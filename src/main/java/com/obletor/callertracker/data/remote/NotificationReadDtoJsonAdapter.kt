/*
 * Converts NotificationReadDto to and from JSON, treating uuid and read_at as required non-null
 * strings and id as an optional Long. fromJson rejects an explicit null for a required key at once
 * and reports a missing one after the object closes. Only id takes part in the presence mask.
 */
package com.obletor.callertracker.data.remote

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

class NotificationReadDtoJsonAdapter(
  moshi: Moshi,
) : JsonAdapter<NotificationReadDto>() {
  /**
   * Option indexes match constructor positions: uuid is 0, id is 1, read_at is 2.
   */
  private val options: JsonReader.Options = JsonReader.Options.of("uuid", "id", "read_at")

  private val stringAdapter: JsonAdapter<String> =
      moshi.adapter(String::class.java, emptySet(), "uuid")

  private val nullableLongAdapter: JsonAdapter<Long?> =
      moshi.adapter(Long::class.javaObjectType, emptySet(), "id")

  @Volatile
  private var constructorRef: Constructor<NotificationReadDto>? = null

  override fun toString(): String = buildString(41) {
      append("GeneratedJsonAdapter(").append("NotificationReadDto").append(')')
  }

  override fun fromJson(reader: JsonReader): NotificationReadDto? {
    var uuid: String? = null
    var id: Long? = null
    var readAt: String? = null
    // Only bit 1, for id, is ever cleared, because the required keys have no default to fall back
    // on.
    var mask = -1
    reader.beginObject()
    while (reader.hasNext()) {
      when (reader.selectName(options)) {
        0 -> {
          uuid = stringAdapter.fromJson(reader)
          if (uuid == null) {
            throw Util.unexpectedNull("uuid", "uuid", reader)
          }
        }
        1 -> {
          id = nullableLongAdapter.fromJson(reader)
          mask = mask and (1 shl 1).inv()
        }
        2 -> {
          readAt = stringAdapter.fromJson(reader)
          if (readAt == null) {
            throw Util.unexpectedNull("readAt", "read_at", reader)
          }
        }
        -1 -> {
          // Unknown name, skip it.
          reader.skipName()
          reader.skipValue()
        }
      }
    }
    reader.endObject()
    // 0xfffffffd is -1 with only bit 1 cleared, meaning id was present. For example,
    // {"uuid":"a","read_at":"b"} keeps mask at -1, so the reflective constructor fills id with
    // null.
    if (mask == 0xfffffffd.toInt()) {
      // All parameters with defaults are set, invoke the constructor directly
      if (uuid == null) {
        throw Util.missingProperty("uuid", "uuid", reader)
      }
      if (readAt == null) {
        throw Util.missingProperty("readAt", "read_at", reader)
      }
      @Suppress("UNCHECKED_CAST")
      return NotificationReadDto(
        uuid = uuid,
        id = id,
        readAt = readAt,
      )
    } else {
      // Bits 0 and 2 stay set in the mask that is passed on, but the defaults constructor only
      // checks bits of parameters that have defaults.
      @Suppress("UNCHECKED_CAST")  val localConstructor: Constructor<NotificationReadDto> =
          this.constructorRef ?:
          NotificationReadDto::class.java.getDeclaredConstructor(String::class.java,
          Long::class.javaObjectType, String::class.java, Int::class.javaPrimitiveType,
          Util.DEFAULT_CONSTRUCTOR_MARKER).also {
              this.constructorRef = it
          }
      // Required keys are checked after the lookup and before the call, so an absent uuid or
      // read_at raises a missing-property error with both the property name and the JSON key.
      if (uuid == null) {
        throw Util.missingProperty("uuid", "uuid", reader)
      }
      if (readAt == null) {
        throw Util.missingProperty("readAt", "read_at", reader)
      }
      return localConstructor.newInstance(
          uuid,
          id,
          readAt,
          mask,
          /* DefaultConstructorMarker */ null
      )
    }
  }

  /**
   * Both required strings are always written, and a null id is passed to the writer as null.
   */
  override fun toJson(writer: JsonWriter, value_: NotificationReadDto?) {
    if (value_ == null) {
      throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
    }
    writer.beginObject()
    writer.name("uuid")
    stringAdapter.toJson(writer, value_.uuid)
    writer.name("id")
    nullableLongAdapter.toJson(writer, value_.id)
    writer.name("read_at")
    stringAdapter.toJson(writer, value_.readAt)
    writer.endObject()
  }
}
