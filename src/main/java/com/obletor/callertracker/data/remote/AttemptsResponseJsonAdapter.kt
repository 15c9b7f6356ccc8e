/*
 * Converts between JSON objects and AttemptsResponse values using the keys "ok", "accepted",
 * "rejected" and "error". Each field's value is read or written by a field adapter that is fetched
 * from the Moshi instance once, when this adapter is constructed. fromJson walks the object once,
 * matching each key by its position in options and skipping unknown keys. It records in a bit mask
 * which optional keys appeared, then builds the result either with the plain constructor or with a
 * reflectively looked-up defaults constructor that is cached. toJson rejects a null value and
 * writes all four keys in a fixed order.
 */
package com.obletor.callertracker.data.remote

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

class AttemptsResponseJsonAdapter(
  moshi: Moshi
) : JsonAdapter<AttemptsResponse>() {
  /**
   * The index of each name here is the branch number matched in fromJson (0 ok, 1 accepted, 2
   * rejected, 3 error), so reordering this list means renumbering those branches.
   */
  private val options: JsonReader.Options = JsonReader.Options.of("ok", "accepted", "rejected",
      "error")

  private val booleanAdapter: JsonAdapter<Boolean> = moshi.adapter(Boolean::class.javaPrimitiveType,
      emptySet(), "ok")

  private val nullableListOfStringAdapter: JsonAdapter<List<String>?> =
      moshi.adapter(Types.newParameterizedType(List::class.java, String::class.java), emptySet(),
      "accepted")

  private val nullableListOfRejectedAttemptDtoAdapter:
      JsonAdapter<List<RejectedAttemptDto>?> =
      moshi.adapter(Types.newParameterizedType(List::class.java, RejectedAttemptDto::class.java),
      emptySet(), "rejected")

  private val nullableStringAdapter: JsonAdapter<String?> = moshi.adapter(String::class.java,
      emptySet(), "error")

  override fun toString(): String = buildString(38) {
      append("GeneratedJsonAdapter(").append("AttemptsResponse").append(')') }

  override fun fromJson(reader: JsonReader): AttemptsResponse {
    var ok: Boolean? = null
    var accepted: List<String>? = null
    var rejected: List<RejectedAttemptDto>? = null
    var error: String? = null
    // Starts with every bit set. Bit n is cleared when constructor parameter n is read from JSON,
    // so bits that stay set mark parameters that should take their defaults. The bit for ok is
    // never cleared.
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
          // A JSON null for ok throws here at once. An absent ok is only detected after the object
          // ends, by the missingProperty checks below.
          ok = booleanAdapter.fromJson(reader) ?: throw Util.unexpectedNull("ok", "ok", reader)
        }
        1 -> {
          accepted = nullableListOfStringAdapter.fromJson(reader)
          mask0 = mask0 and 0x00000002.inv()
        }
        2 -> {
          rejected = nullableListOfRejectedAttemptDtoAdapter.fromJson(reader)
          mask0 = mask0 and 0x00000004.inv()
        }
        3 -> {
          error = nullableStringAdapter.fromJson(reader)
          mask0 = mask0 and 0x00000008.inv()
        }
      }
    }
    reader.endObject()
    // 0xfffffff1 is every bit set except bits 1 to 3, which means accepted, rejected and error
    // were all present. For example, with only ok and accepted in the JSON, the mask is -1 and ~2
    // = 0xfffffffd, which does not match, so the reflective path below runs.
    if (mask0 == 0xfffffff1.toInt()) {
      // All parameters with defaults are set, invoke the constructor directly
      return AttemptsResponse(
        ok = ok ?: throw Util.missingProperty("ok", "ok", reader),
        accepted = accepted,
        rejected = rejected,
        error = error
      )
    } else {
      // Reflectively invoke the synthetic defaults constructor (the last parameter is DefaultConstructorMarker)
      @Suppress("UNCHECKED_CAST")
      val localConstructor = this.constructorRef ?:
          AttemptsResponse::class.java.getDeclaredConstructor(Boolean::class.javaPrimitiveType,
          List::class.java, List::class.java, String::class.java, Int::class.javaPrimitiveType,
          Util.DEFAULT_CONSTRUCTOR_MARKER).also { this.constructorRef = it }
      // The mask is passed as the extra Int argument so still-set bits select defaults, and null
      // fills the marker slot. The lookup above caches the constructor in constructorRef after the
      // first call.
      return localConstructor.newInstance(
          ok ?: throw Util.missingProperty("ok", "ok", reader),
          accepted,
          rejected,
          error,
          mask0,
          null
      )
    }
  }

  override fun toJson(writer: JsonWriter, value: AttemptsResponse?) {
    if (value == null) {
      // A nullable AttemptsResponse must go through a nullSafe wrapper instead.
      throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
    }
    writer.beginObject()
    writer.name("ok")
    booleanAdapter.toJson(writer, value.ok)
    writer.name("accepted")
    nullableListOfStringAdapter.toJson(writer, value.accepted)
    writer.name("rejected")
    nullableListOfRejectedAttemptDtoAdapter.toJson(writer, value.rejected)
    writer.name("error")
    nullableStringAdapter.toJson(writer, value.error)
    writer.endObject()
  }

  /**
   * Volatile so that a constructor cached by one thread is visible to the others. Two threads
   * racing on the first lookup may each store one.
   */
  @Volatile
  private var constructorRef: Constructor<AttemptsResponse>? = null
}
