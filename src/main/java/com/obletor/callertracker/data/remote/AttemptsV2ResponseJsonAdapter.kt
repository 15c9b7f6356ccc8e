/*
 * Converts between JSON objects and AttemptsV2Response values, mapping snake_case keys such as
 * "server_time" and "config_version" to their properties. fromJson matches each key by its
 * position in options, skips unknown keys, and records in a bit mask which of the five optional
 * keys appeared. When all five were present it calls the constructor directly. Otherwise it
 * reflectively invokes the defaults constructor with that mask, looking it up once and caching it.
 * toJson rejects null and writes all six keys in declaration order.
 */
package com.obletor.callertracker.data.remote

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

class AttemptsV2ResponseJsonAdapter(
  moshi: Moshi
) : JsonAdapter<AttemptsV2Response>() {
  /**
   * Positions 0 to 5 correspond to the when branches in fromJson, so this order and those branch
   * numbers must change together.
   */
  private val options: JsonReader.Options = JsonReader.Options.of("ok", "accepted", "rejected",
      "server_time", "config_version", "error")

  private val booleanAdapter: JsonAdapter<Boolean> = moshi.adapter(Boolean::class.javaPrimitiveType,
      emptySet(), "ok")

  private val nullableListOfStringAdapter: JsonAdapter<List<String>?> =
      moshi.adapter(Types.newParameterizedType(List::class.java, String::class.java), emptySet(),
      "accepted")

  private val nullableListOfRejectedDtoAdapter: JsonAdapter<List<RejectedDto>?> =
      moshi.adapter(Types.newParameterizedType(List::class.java, RejectedDto::class.java),
      emptySet(), "rejected")

  /**
   * This single adapter serves both server_time and error, since both are nullable strings.
   */
  private val nullableStringAdapter: JsonAdapter<String?> = moshi.adapter(String::class.java,
      emptySet(), "serverTime")

  private val nullableIntAdapter: JsonAdapter<Int?> = moshi.adapter(Int::class.javaObjectType,
      emptySet(), "configVersion")

  override fun toString(): String = buildString(40) {
      append("GeneratedJsonAdapter(").append("AttemptsV2Response").append(')') }

  override fun fromJson(reader: JsonReader): AttemptsV2Response {
    var ok: Boolean? = null
    var accepted: List<String>? = null
    var rejected: List<RejectedDto>? = null
    var serverTime: String? = null
    var configVersion: Int? = null
    var error: String? = null
    // Bits 1 to 5 correspond to accepted, rejected, serverTime, configVersion and error. Each bit
    // is cleared when that key is read, even if its value is JSON null. Bit 0 (ok) stays set.
    var mask0 = -1
    reader.beginObject()
    while (reader.hasNext()) {
      when (reader.selectName(options)) {
        -1 -> {
          // Unknown name, skip it.
          reader.skipName()
          reader.skipValue()
        }
        0 -> {
          // A JSON null for ok throws here. A missing ok is reported only once the object has been
          // fully read.
          ok = booleanAdapter.fromJson(reader) ?: throw Util.unexpectedNull("ok", "ok", reader)
        }
        1 -> {
          accepted = nullableListOfStringAdapter.fromJson(reader)
          mask0 = mask0 and 0x00000002.inv()
        }
        2 -> {
          rejected = nullableListOfRejectedDtoAdapter.fromJson(reader)
          mask0 = mask0 and 0x00000004.inv()
        }
        3 -> {
          serverTime = nullableStringAdapter.fromJson(reader)
          mask0 = mask0 and 0x00000008.inv()
        }
        4 -> {
          configVersion = nullableIntAdapter.fromJson(reader)
          mask0 = mask0 and 0x00000010.inv()
        }
        5 -> {
          error = nullableStringAdapter.fromJson(reader)
          mask0 = mask0 and 0x00000020.inv()
        }
      }
    }
    reader.endObject()
    // 0xffffffc1 has bits 1 to 5 cleared, which means every optional key was present. For example,
    // {"ok":true,"accepted":["a"]} leaves the mask at 0xfffffffd. Bits 2 to 5 are still set, so
    // the defaults constructor supplies rejected, serverTime, configVersion and error.
    if (mask0 == 0xffffffc1.toInt()) {
      // All parameters with defaults are set, invoke the constructor directly
      return AttemptsV2Response(
        ok = ok ?: throw Util.missingProperty("ok", "ok", reader),
        accepted = accepted,
        rejected = rejected,
        serverTime = serverTime,
        configVersion = configVersion,
        error = error
      )
    } else {
      // Reflectively invoke the synthetic defaults constructor (the last parameter is DefaultConstructorMarker)
      @Suppress("UNCHECKED_CAST")
      val localConstructor = this.constructorRef ?:
          AttemptsV2Response::class.java.getDeclaredConstructor(Boolean::class.javaPrimitiveType,
          List::class.java, List::class.java, String::class.java, Int::class.javaObjectType,
          String::class.java, Int::class.javaPrimitiveType, Util.DEFAULT_CONSTRUCTOR_MARKER).also { this.constructorRef = it }
      // The argument order must match the parameter types passed to getDeclaredConstructor above:
      // the six properties, then the Int mask, then null for the marker.
      return localConstructor.newInstance(
          ok ?: throw Util.missingProperty("ok", "ok", reader),
          accepted,
          rejected,
          serverTime,
          configVersion,
          error,
          mask0,
          null
      )
    }
  }

  override fun toJson(writer: JsonWriter, value: AttemptsV2Response?) {
    // Writing a nullable value requires wrapping this adapter with nullSafe.
    if (value == null) {
      throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
    }
    writer.beginObject()
    writer.name("ok")
    booleanAdapter.toJson(writer, value.ok)
    writer.name("accepted")
    nullableListOfStringAdapter.toJson(writer, value.accepted)
    writer.name("rejected")
    nullableListOfRejectedDtoAdapter.toJson(writer, value.rejected)
    writer.name("server_time")
    nullableStringAdapter.toJson(writer, value.serverTime)
    writer.name("config_version")
    nullableIntAdapter.toJson(writer, value.configVersion)
    writer.name("error")
    nullableStringAdapter.toJson(writer, value.error)
    writer.endObject()
  }

  /**
   * Volatile so that a constructor cached by one thread is seen by other threads. Concurrent first
   * lookups may each store one.
   */
  @Volatile
  private var constructorRef: Constructor<AttemptsV2Response>? = null
}
