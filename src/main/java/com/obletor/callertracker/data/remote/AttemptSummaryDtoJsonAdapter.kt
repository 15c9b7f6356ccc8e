/*
 * Reads and writes AttemptSummaryDto as a JSON object with five snake_case keys, all nullable.
 * fromJson clears one mask bit per key it meets and builds the object directly when all five
 * appeared. Otherwise it uses a cached reflective default-argument constructor, so missing keys
 * take the class defaults. toJson writes all five keys in the same order.
 */
package com.obletor.callertracker.data.remote

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

@Suppress("DEPRECATION")
class AttemptSummaryDtoJsonAdapter(moshi: Moshi) : JsonAdapter<AttemptSummaryDto>() {
  /**
   * A key's index in this list is both its when branch and its mask bit.
   */
  private val options: JsonReader.Options =
      JsonReader.Options.of("total", "connected", "first_attempt_at", "last_attempt_at",
      "last_disposition")

  /**
   * This adapter is shared by total and connected.
   */
  private val nullableIntAdapter: JsonAdapter<Int?> = moshi.adapter(Int::class.javaObjectType,
      emptySet(), "total")

  private val nullableStringAdapter: JsonAdapter<String?> = moshi.adapter(String::class.java,
      emptySet(), "firstAttemptAt")

  @Volatile
  private var constructorRef: Constructor<AttemptSummaryDto>? = null

  override fun toString(): String = buildString(39) {
      append("GeneratedJsonAdapter(").append("AttemptSummaryDto").append(')')
      }

  override fun fromJson(reader: JsonReader): AttemptSummaryDto {
    var total: Int? = null
    var connected: Int? = null
    var firstAttemptAt: String? = null
    var lastAttemptAt: String? = null
    var lastDisposition: String? = null
    // All bits are set at the start. Each key read clears its bit, even when its value is JSON
    // null.
    var mask0 = -1
    reader.beginObject()
    while (reader.hasNext()) {
      when (reader.selectName(options)) {
        -1 -> {
          // Unknown keys and their values are skipped so reading continues at the next key.
          reader.skipName()
          reader.skipValue()
        }
        0 -> {
          total = nullableIntAdapter.fromJson(reader)
          mask0 = mask0 and 0x00000001.inv()
        }
        1 -> {
          connected = nullableIntAdapter.fromJson(reader)
          mask0 = mask0 and 0x00000002.inv()
        }
        2 -> {
          firstAttemptAt = nullableStringAdapter.fromJson(reader)
          mask0 = mask0 and 0x00000004.inv()
        }
        3 -> {
          lastAttemptAt = nullableStringAdapter.fromJson(reader)
          mask0 = mask0 and 0x00000008.inv()
        }
        4 -> {
          lastDisposition = nullableStringAdapter.fromJson(reader)
          mask0 = mask0 and 0x00000010.inv()
        }
        else -> Unit
      }
    }
    reader.endObject()
    // The constant 0xffffffe0 has bits 0 to 4 clear, meaning all five keys were present. For
    // {"total":3}, mask0 ends as 0xfffffffe. The reflective path then runs, and connected through
    // lastDisposition take their defaults.
    if (mask0 == 0xffffffe0.toInt()) {
      return AttemptSummaryDto(total, connected, firstAttemptAt, lastAttemptAt, lastDisposition)
    }
    // The signature is the five properties, then the Int mask, then the marker, matching Kotlin's
    // default-argument constructor.
    val localConstructor: Constructor<AttemptSummaryDto> = this.constructorRef ?:
        AttemptSummaryDto::class.java.getDeclaredConstructor(Int::class.javaObjectType,
        Int::class.javaObjectType, String::class.java, String::class.java, String::class.java,
        Int::class.javaPrimitiveType, Util.DEFAULT_CONSTRUCTOR_MARKER).also {
        this.constructorRef = it }
    return localConstructor.newInstance(
        total,
        connected,
        firstAttemptAt,
        lastAttemptAt,
        lastDisposition,
        /* mask0 = */ mask0,
        /* DefaultConstructorMarker = */ null
    )
  }

  override fun toJson(writer: JsonWriter, value_: AttemptSummaryDto?) {
    if (value_ == null) {
      throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
    }
    // All five keys are written even when a value is null, with the nullable adapters handling the
    // null.
    writer.beginObject()
    writer.name("total")
    nullableIntAdapter.toJson(writer, value_.total)
    writer.name("connected")
    nullableIntAdapter.toJson(writer, value_.connected)
    writer.name("first_attempt_at")
    nullableStringAdapter.toJson(writer, value_.firstAttemptAt)
    writer.name("last_attempt_at")
    nullableStringAdapter.toJson(writer, value_.lastAttemptAt)
    writer.name("last_disposition")
    nullableStringAdapter.toJson(writer, value_.lastDisposition)
    writer.endObject()
  }
}
