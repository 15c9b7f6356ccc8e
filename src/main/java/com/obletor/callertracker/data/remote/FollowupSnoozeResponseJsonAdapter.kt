/*
 * Moshi adapter that converts FollowupSnoozeResponse to and from JSON. fromJson matches each key
 * against options and sends its value to the adapter for that type. It records which defaulted
 * keys appeared in a bit mask and then picks either the plain constructor or a cached reflective
 * defaults constructor. toJson writes all six keys in a fixed order.
 */
package com.obletor.callertracker.data.remote

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import com.squareup.moshi.internal.Util

import java.lang.reflect.Constructor

public class FollowupSnoozeResponseJsonAdapter(
  moshi: Moshi
) : JsonAdapter<FollowupSnoozeResponse>() {
  /**
   * Indexes returned by selectName follow this order, so the branches 0–5 in fromJson depend on
   * it.
   */
  private val options: JsonReader.Options = JsonReader.Options.of("ok", "accepted", "rejected",
      "server_time", "config_version", "error")

  private val booleanAdapter: JsonAdapter<Boolean> = moshi.adapter(Boolean::class.java, emptySet(),
      "ok")

  private val nullableListOfStringAdapter: JsonAdapter<List<String>?> =
      moshi.adapter(Types.newParameterizedType(List::class.java, String::class.java), emptySet(),
      "accepted")

  private val nullableListOfRejectedDtoAdapter: JsonAdapter<List<RejectedDto>?> =
      moshi.adapter(Types.newParameterizedType(List::class.java, RejectedDto::class.java),
      emptySet(), "rejected")

  /**
   * This adapter serves both serverTime and error.
   */
  private val nullableStringAdapter: JsonAdapter<String?> = moshi.adapter(String::class.java,
      emptySet(), "serverTime")

  /**
   * javaObjectType gives boxed Integer, so a JSON null reads as null instead of failing.
   */
  private val nullableIntAdapter: JsonAdapter<Int?> = moshi.adapter(Int::class.javaObjectType,
      emptySet(), "configVersion")

  @Volatile
  private var constructorRef: Constructor<FollowupSnoozeResponse>? = null

  public override fun toString(): String = buildString(44) {
      append("GeneratedJsonAdapter(").append("FollowupSnoozeResponse").append(')') }

  public override fun fromJson(reader: JsonReader): FollowupSnoozeResponse {
    var ok: Boolean? = null
    var accepted: List<String>? = null
    var rejected: List<RejectedDto>? = null
    var serverTime: String? = null
    var configVersion: Int? = null
    var error: String? = null
    // All bits start set. Each optional key that is read clears its own bit: bit 1 for accepted
    // through bit 5 for error. Bit 0, for ok, is never cleared.
    var mask0 = -1
    reader.beginObject()
    while (reader.hasNext()) {
      when (reader.selectName(options)) {
        0 -> {
          // ok has no default, so an explicit null fails at once.
          ok = booleanAdapter.fromJson(reader) ?: throw Util.unexpectedNull("ok", "ok", reader)
        }
        1 -> {
          accepted = nullableListOfStringAdapter.fromJson(reader)
          mask0 = mask0 and 0xfffffffd.toInt()
        }
        2 -> {
          rejected = nullableListOfRejectedDtoAdapter.fromJson(reader)
          mask0 = mask0 and 0xfffffffb.toInt()
        }
        3 -> {
          serverTime = nullableStringAdapter.fromJson(reader)
          mask0 = mask0 and 0xfffffff7.toInt()
        }
        4 -> {
          configVersion = nullableIntAdapter.fromJson(reader)
          mask0 = mask0 and 0xffffffef.toInt()
        }
        5 -> {
          error = nullableStringAdapter.fromJson(reader)
          mask0 = mask0 and 0xffffffdf.toInt()
        }
        -1 -> {
          // Unknown name, skip it.
          reader.skipName()
          reader.skipValue()
        }
      }
    }
    reader.endObject()
    // 0xffffffc1 means bits 1–5 are all cleared, so every optional key was present, even if its
    // value was null. If only "error" is missing, mask0 is 0xffffffe1 and the reflective path is
    // taken.
    if (mask0 == 0xffffffc1.toInt()) {
      // All parameters with defaults are set, invoke the constructor directly
      return FollowupSnoozeResponse(
          ok = ok ?: throw Util.missingProperty("ok", "ok", reader),
          accepted = accepted,
          rejected = rejected,
          serverTime = serverTime,
          configVersion = configVersion,
          error = error
      )
    } else {
      // Reflectively invoke the synthetic defaults constructor
      @Suppress("UNCHECKED_CAST")
      val localConstructor: Constructor<FollowupSnoozeResponse> =
          this.constructorRef ?: FollowupSnoozeResponse::class.java.getDeclaredConstructor(
          Boolean::class.javaPrimitiveType, List::class.java, List::class.java, String::class.java,
          Int::class.javaObjectType, String::class.java, Int::class.javaPrimitiveType,
          Util.DEFAULT_CONSTRUCTOR_MARKER).also { this.constructorRef = it }
      // The synthetic constructor applies the declared default for each parameter whose mask bit
      // is still set. The trailing null fills the marker parameter.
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

  /**
   * Null-valued properties are passed to the writer, which emits or drops them according to its
   * serializeNulls setting.
   */
  public override fun toJson(writer: JsonWriter, value_: FollowupSnoozeResponse?) {
    if (value_ == null) {
      throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
    }
    writer.beginObject()
    writer.name("ok")
    booleanAdapter.toJson(writer, value_.ok)
    writer.name("accepted")
    nullableListOfStringAdapter.toJson(writer, value_.accepted)
    writer.name("rejected")
    nullableListOfRejectedDtoAdapter.toJson(writer, value_.rejected)
    writer.name("server_time")
    nullableStringAdapter.toJson(writer, value_.serverTime)
    writer.name("config_version")
    nullableIntAdapter.toJson(writer, value_.configVersion)
    writer.name("error")
    nullableStringAdapter.toJson(writer, value_.error)
    writer.endObject()
  }
}
