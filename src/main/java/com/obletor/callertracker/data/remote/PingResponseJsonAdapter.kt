/*
 * Reads and writes PingResponse JSON through Moshi, using a Boolean adapter for ok and one shared
 * nullable String adapter for server_time and error. fromJson tracks in a bit mask which optional
 * keys appeared. Unless both did, it builds the object through a cached defaults-aware
 * constructor.
 */
package com.obletor.callertracker.data.remote

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

internal class PingResponseJsonAdapter: JsonAdapter<PingResponse> {
  private val options: JsonReader.Options = JsonReader.Options.of("ok", "server_time", "error")

  private val booleanAdapter: JsonAdapter<Boolean>

  private val nullableStringAdapter: JsonAdapter<String?>

  @Volatile
  private var constructorRef: Constructor<PingResponse>? = null

  public constructor(moshi: Moshi) {
    this.booleanAdapter = moshi.adapter<Boolean>(Boolean::class.java, emptySet(), "ok")
    this.nullableStringAdapter = moshi.adapter<String?>(String::class.java, emptySet(), "serverTime")
  }

  override fun fromJson(reader: JsonReader): PingResponse {
    var ok: Boolean? = null
    var serverTime: String? = null
    var error: String? = null
    var mask0 = -1
    reader.beginObject()
    while (reader.hasNext()) {
      when (reader.selectName(this.options)) {
        0 -> {
          // ok clears no mask bit because it has no default. An explicit JSON null fails here with
          // unexpectedNull, and a missing key fails later with missingProperty.
          ok = this.booleanAdapter.fromJson(reader) ?: throw Util.unexpectedNull("ok", "ok",
              reader)
        }
        1 -> {
          serverTime = this.nullableStringAdapter.fromJson(reader)
          mask0 = mask0 and 0xfffffffd.toInt()
        }
        2 -> {
          error = this.nullableStringAdapter.fromJson(reader)
          mask0 = mask0 and 0xfffffffb.toInt()
        }
        -1 -> {
          // Unknown name, skip it.
          reader.skipName()
          reader.skipValue()
        }
      }
    }
    reader.endObject()
    // 0xfffffff9 means bits 1 and 2 were cleared, that is, both server_time and error were
    // present. For {"ok":true} mask0 stays -1, so the reflective constructor is used and both
    // fields take their defaults.
    if (mask0 == 0xfffffff9.toInt()) {
      return PingResponse(
        ok = ok ?: throw Util.missingProperty("ok", "ok", reader),
        serverTime = serverTime,
        error = error
      )
    } else {
      @Suppress("UNCHECKED_CAST")
      val localConstructor = this.constructorRef ?:
          PingResponse::class.java.getDeclaredConstructor(Boolean::class.javaPrimitiveType,
          String::class.java, String::class.java, Int::class.javaPrimitiveType,
          Util.DEFAULT_CONSTRUCTOR_MARKER).also { this.constructorRef = it }
      // The arguments follow the looked-up signature: the boolean, two Strings, the int mask, then
      // a null marker.
      return localConstructor.newInstance(
          ok ?: throw Util.missingProperty("ok", "ok", reader),
          serverTime,
          error,
          mask0,
          null
      )
    }
  }

  override fun toJson(writer: JsonWriter, value: PingResponse?) {
    if (value == null) {
      throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
    }
    writer.beginObject()
    writer.name("ok")
    this.booleanAdapter.toJson(writer, value.ok)
    writer.name("server_time")
    this.nullableStringAdapter.toJson(writer, value.serverTime)
    writer.name("error")
    this.nullableStringAdapter.toJson(writer, value.error)
    writer.endObject()
  }

  /**
   * Capacity 34 is the length of GeneratedJsonAdapter(PingResponse): 21 + 12 + 1.
   */
  override fun toString(): String = buildString(34) {
      append("GeneratedJsonAdapter(").append("PingResponse").append(')') }
}
