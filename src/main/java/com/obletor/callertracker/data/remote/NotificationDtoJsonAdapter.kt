/*
 * Converts NotificationDto to and from JSON over Moshi's streaming reader and writer. fromJson
 * matches each key against a fixed option table and parses it with one of two shared nullable
 * adapters. It records in a bitmask which keys were present, and the mask then picks either the
 * plain constructor or a cached reflective constructor that fills in defaults. toJson writes all
 * ten keys in table order.
 */
package com.obletor.callertracker.data.remote

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

class NotificationDtoJsonAdapter(
  moshi: Moshi,
) : JsonAdapter<NotificationDto>() {
  /**
   * The index order here is what the when branches in fromJson rely on: position 0 is uuid and 9
   * is updated_at, and each branch clears the mask bit with the same index.
   */
  private val options: JsonReader.Options = JsonReader.Options.of("uuid", "id", "type", "title",
      "body", "lead_id", "followup_uuid", "created_at", "read_at", "updated_at")

  private val nullableStringAdapter: JsonAdapter<String?> =
      moshi.adapter(String::class.java, emptySet(), "uuid")

  private val nullableLongAdapter: JsonAdapter<Long?> =
      moshi.adapter(Long::class.javaObjectType, emptySet(), "id")

  /**
   * Looked up on the first object that lacks a key and then reused; volatile so other threads see
   * the cached value, and a race only repeats the same lookup.
   */
  @Volatile
  private var constructorRef: Constructor<NotificationDto>? = null

  override fun toString(): String = buildString(37) {
      append("GeneratedJsonAdapter(").append("NotificationDto").append(')')
  }

  override fun fromJson(reader: JsonReader): NotificationDto? {
    var uuid: String? = null
    var id: Long? = null
    var type: String? = null
    var title: String? = null
    var body: String? = null
    var leadId: Long? = null
    var followupUuid: String? = null
    var createdAt: String? = null
    var readAt: String? = null
    var updatedAt: String? = null
    // Starts with all bits set, and each key read clears its own bit, so a bit among 0 to 9 that
    // is still set means that key never appeared. An explicit JSON null still counts as present.
    var mask = -1
    reader.beginObject()
    while (reader.hasNext()) {
      // Names not in options come back as -1 and are skipped along with their value, so extra
      // fields in the payload are ignored.
      when (reader.selectName(options)) {
        0 -> {
          uuid = nullableStringAdapter.fromJson(reader)
          mask = mask and (1 shl 0).inv()
        }
        1 -> {
          id = nullableLongAdapter.fromJson(reader)
          mask = mask and (1 shl 1).inv()
        }
        2 -> {
          type = nullableStringAdapter.fromJson(reader)
          mask = mask and (1 shl 2).inv()
        }
        3 -> {
          title = nullableStringAdapter.fromJson(reader)
          mask = mask and (1 shl 3).inv()
        }
        4 -> {
          body = nullableStringAdapter.fromJson(reader)
          mask = mask and (1 shl 4).inv()
        }
        5 -> {
          leadId = nullableLongAdapter.fromJson(reader)
          mask = mask and (1 shl 5).inv()
        }
        6 -> {
          followupUuid = nullableStringAdapter.fromJson(reader)
          mask = mask and (1 shl 6).inv()
        }
        7 -> {
          createdAt = nullableStringAdapter.fromJson(reader)
          mask = mask and (1 shl 7).inv()
        }
        8 -> {
          readAt = nullableStringAdapter.fromJson(reader)
          mask = mask and (1 shl 8).inv()
        }
        9 -> {
          updatedAt = nullableStringAdapter.fromJson(reader)
          mask = mask and (1 shl 9).inv()
        }
        -1 -> {
          // Unknown name, skip it.
          reader.skipName()
          reader.skipValue()
        }
      }
    }
    reader.endObject()
    // 0xfffffc00 is -1 with the low ten bits cleared, meaning all ten keys were seen. For example,
    // a body missing only read_at leaves bit 8 set, giving mask 0xfffffd00, so the reflective path
    // runs.
    if (mask == 0xfffffc00.toInt()) {
      // All parameters with defaults are set, invoke the constructor directly
      @Suppress("UNCHECKED_CAST")
      return NotificationDto(
        uuid = uuid,
        id = id,
        type = type,
        title = title,
        body = body,
        leadId = leadId,
        followupUuid = followupUuid,
        createdAt = createdAt,
        readAt = readAt,
        updatedAt = updatedAt,
      )
    } else {
      // Kotlin's default-arguments constructor takes the ten values plus the mask and a marker,
      // and each set bit makes it use the declared default, which is null here, for that
      // parameter.
      @Suppress("UNCHECKED_CAST") val localConstructor: Constructor<NotificationDto> =
          this.constructorRef ?:
          NotificationDto::class.java.getDeclaredConstructor(String::class.java,
          Long::class.javaObjectType, String::class.java, String::class.java, String::class.java,
          Long::class.javaObjectType, String::class.java, String::class.java, String::class.java,
          String::class.java, Int::class.javaPrimitiveType, Util.DEFAULT_CONSTRUCTOR_MARKER).also {
              this.constructorRef = it
          }
      return localConstructor.newInstance(
          uuid,
          id,
          type,
          title,
          body,
          leadId,
          followupUuid,
          createdAt,
          readAt,
          updatedAt,
          mask,
          /* DefaultConstructorMarker */ null
      )
    }
  }

  /**
   * Writes every property under its fixed key whether or not it is null, but a null DTO itself is
   * rejected rather than written as JSON null.
   */
  override fun toJson(writer: JsonWriter, value_: NotificationDto?) {
    if (value_ == null) {
      throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
    }
    writer.beginObject()
    writer.name("uuid")
    nullableStringAdapter.toJson(writer, value_.uuid)
    writer.name("id")
    nullableLongAdapter.toJson(writer, value_.id)
    writer.name("type")
    nullableStringAdapter.toJson(writer, value_.type)
    writer.name("title")
    nullableStringAdapter.toJson(writer, value_.title)
    writer.name("body")
    nullableStringAdapter.toJson(writer, value_.body)
    writer.name("lead_id")
    nullableLongAdapter.toJson(writer, value_.leadId)
    writer.name("followup_uuid")
    nullableStringAdapter.toJson(writer, value_.followupUuid)
    writer.name("created_at")
    nullableStringAdapter.toJson(writer, value_.createdAt)
    writer.name("read_at")
    nullableStringAdapter.toJson(writer, value_.readAt)
    writer.name("updated_at")
    nullableStringAdapter.toJson(writer, value_.updatedAt)
    writer.endObject()
  }
}
