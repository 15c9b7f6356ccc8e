/*
 * Converts FcmRegistrationDto to and from a JSON object with the keys "registered" and "reason".
 * fromJson records which keys it saw in a bit mask. If both keys appeared, it calls the
 * constructor directly; otherwise it uses the defaults constructor, which is looked up once and
 * cached in constructorRef. toJson writes both keys in a fixed order.
 */
package com.obletor.callertracker.data.remote

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

public class FcmRegistrationDtoJsonAdapter(
  moshi: Moshi,
) : JsonAdapter<FcmRegistrationDto>() {
  private val options: JsonReader.Options = JsonReader.Options.of("registered", "reason")

  private val booleanAdapter: JsonAdapter<Boolean> = moshi.adapter(Boolean::class.java,
      emptySet(), "registered")

  private val nullableStringAdapter: JsonAdapter<String?> = moshi.adapter(String::class.java,
      emptySet(), "reason")

  @Volatile
  private var constructorRef: Constructor<FcmRegistrationDto>? = null

  override fun toString(): String = buildString(40) {
      append("GeneratedJsonAdapter(").append("FcmRegistrationDto").append(')')
    }

  override fun fromJson(reader: JsonReader): FcmRegistrationDto {
    var registered: Boolean? = false
    var reason: String? = null
    // Bit 0 clears on "registered" and bit 1 on "reason". For example, {"registered":true} leaves
    // 0xfffffffe, so reason takes its default.
    var mask0 = -1
    reader.beginObject()
    while (reader.hasNext()) {
      when (reader.selectName(options)) {
        0 -> {     
          // A JSON null for "registered" throws instead of falling back to a default.
          registered = booleanAdapter.fromJson(reader) ?: throw Util.unexpectedNull("registered",
              "registered", reader)
          mask0 = mask0 and 0xfffffffe.toInt()
        }
        1 -> {
          reason = nullableStringAdapter.fromJson(reader)
          mask0 = mask0 and 0xfffffffd.toInt()
        }
        -1 -> {
          // Unknown keys are skipped, not rejected.
          reader.skipName()
          reader.skipValue()
        }
      }
    }
    reader.endObject()
    // 0xfffffffc means both bits were cleared, so no default is needed.
    return if (mask0 == 0xfffffffc.toInt()) {
      FcmRegistrationDto(
        registered = registered!!,
        reason = reason
      )
    } else {
      // Each parameter whose mask bit is still set gets its declared default, and the placeholder
      // passed for it is ignored. A race between threads only repeats the lookup.
      val localConstructor: Constructor<FcmRegistrationDto> = this.constructorRef ?:
          FcmRegistrationDto::class.java.getDeclaredConstructor(Boolean::class.javaPrimitiveType,
          String::class.java, Int::class.javaPrimitiveType, Util.DEFAULT_CONSTRUCTOR_MARKER).also { this.constructorRef = it }
      localConstructor.newInstance(
        registered,
        reason,
        mask0,
        null
      )
    }
  }

  override fun toJson(writer: JsonWriter, value_: FcmRegistrationDto?) {
    if (value_ == null) {
      throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
    }
    writer.beginObject()
    writer.name("registered")
    booleanAdapter.toJson(writer, value_.registered)
    writer.name("reason")
    nullableStringAdapter.toJson(writer, value_.reason)
    writer.endObject()
  }
}
