/*
 * Reads and writes LoginResponse JSON. fromJson fills one local per key and records in a bitmask
 * which defaulted parameters arrived. It then calls the normal constructor when all of them
 * arrived, or a cached synthetic defaults constructor otherwise. toJson writes all four keys in
 * declaration order.
 */
package com.obletor.callertracker.data.remote

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

class LoginResponseJsonAdapter(
  moshi: Moshi,
) : JsonAdapter<LoginResponse>() {
  private val options: JsonReader.Options = JsonReader.Options.of("ok", "token", "user", "error")

  private val booleanAdapter: JsonAdapter<Boolean> = moshi.adapter(Boolean::class.java, emptySet(),
      "ok")

  private val nullableStringAdapter: JsonAdapter<String?> = moshi.adapter(String::class.java,
      emptySet(), "token")

  private val nullableUserDtoAdapter: JsonAdapter<UserDto?> = moshi.adapter(UserDto::class.java,
      emptySet(), "user")

  /**
   * Volatile makes a cached constructor visible to other threads; concurrent first calls may each
   * do the lookup, and whichever result is stored behaves the same.
   */
  @Volatile
  private var constructorRef: Constructor<LoginResponse>? = null

  public override fun fromJson(reader: JsonReader): LoginResponse {
    var `ok`: Boolean? = null
    var `token`: String? = null
    var `user`: UserDto? = null
    var `error`: String? = null
    // Bit i stands for constructor parameter i, and every bit starts set. A field that is found
    // clears its bit: token clears bit 1, user bit 2 and error bit 3, while ok (bit 0) has no
    // default and keeps its bit.
    var mask0 = -1
    reader.beginObject()
    while (reader.hasNext()) {
      when (reader.selectName(options)) {
        0 -> {
          // ok was declared non-null so we can expect a value.
          `ok` = booleanAdapter.fromJson(reader) ?: throw Util.unexpectedNull("ok", "ok", reader)
        }
        1 -> {
          // An explicit JSON null still counts as present and clears the bit; the stored null
          // equals the default anyway.
          `token` = nullableStringAdapter.fromJson(reader)
          mask0 = mask0 and 0xfffffffd.toInt()
        }
        2 -> {
          `user` = nullableUserDtoAdapter.fromJson(reader)
          mask0 = mask0 and 0xfffffffb.toInt()
        }
        3 -> {
          `error` = nullableStringAdapter.fromJson(reader)
          mask0 = mask0 and 0xfffffff7.toInt()
        }
        -1 -> {
          // Unknown name, skip it.
          reader.skipName()
          reader.skipValue()
        }
      }
    }
    reader.endObject()
    // Example: JSON holding only ok and token leaves mask0 at 0xfffffffd rather than 0xfffffff1,
    // so the else branch runs, and set bits 2 and 3 make the constructor default user and error.
    if (mask0 == 0xfffffff1.toInt()) {
      // All parameters with defaults are set, invoke the constructor directly
      return LoginResponse(
          `ok` = `ok` ?: throw Util.missingProperty("ok", "ok", reader),
          `token` = `token`,
          `user` = `user`,
          `error` = `error`
      )
    } else {
      // Reflectively invoke the synthetic defaults constructor
      @Suppress("UNCHECKED_CAST")
      val localConstructor: Constructor<LoginResponse> = this.constructorRef ?:
          LoginResponse::class.java.getDeclaredConstructor(Boolean::class.javaPrimitiveType,
          String::class.java, UserDto::class.java, String::class.java, Int::class.javaPrimitiveType,
          Util.DEFAULT_CONSTRUCTOR_MARKER).also { this.constructorRef = it }
      // mask0 fills the Int parameter and the trailing null fills the marker parameter; ok is
      // checked while the arguments are built, so a missing ok throws before newInstance.
      return localConstructor.newInstance(
          `ok` ?: throw Util.missingProperty("ok", "ok", reader),
          `token`,
          `user`,
          `error`,
          mask0,
          null
      )
    }
  }

  public override fun toJson(writer: JsonWriter, value_: LoginResponse?) {
    if (value_ == null) {
      throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
    }
    writer.beginObject()
    writer.name("ok")
    booleanAdapter.toJson(writer, value_.ok)
    writer.name("token")
    nullableStringAdapter.toJson(writer, value_.token)
    writer.name("user")
    nullableUserDtoAdapter.toJson(writer, value_.user)
    writer.name("error")
    nullableStringAdapter.toJson(writer, value_.error)
    writer.endObject()
  }

  public override fun toString(): String = "GeneratedJsonAdapter(LoginResponse)"
}
