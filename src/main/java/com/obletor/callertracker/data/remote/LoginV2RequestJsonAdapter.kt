/*
 * Reads and writes LoginV2Request JSON. fromJson collects each key into a local and tracks in a
 * bitmask which of the four optional fields appeared. It calls the ordinary constructor when all
 * four did, and otherwise the cached synthetic defaults constructor. username and password must be
 * present and non-null, and toJson writes all six keys in a fixed order.
 */
package com.obletor.callertracker.data.remote

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

class LoginV2RequestJsonAdapter(
  moshi: Moshi,
) : JsonAdapter<LoginV2Request>() {
  /**
   * The index order here drives the when branches in fromJson, from 0 for username through 5 for
   * os_version; any unlisted key yields -1 and is skipped with its value.
   */
  private val options: JsonReader.Options = JsonReader.Options.of("username", "password",
      "fcm_token", "device_model", "app_version", "os_version")

  private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java, emptySet(),
      "username")

  /**
   * Typed as nullable so that a null read for the four optional fields is stored, rather than
   * rejected with unexpectedNull as it is for username and password.
   */
  private val nullableStringAdapter: JsonAdapter<String?> = moshi.adapter(String::class.java,
      emptySet(), "fcmToken")

  /**
   * Set on first use of the reflective path; concurrent first calls may each look it up, and any
   * stored result works the same.
   */
  @Volatile
  private var constructorRef: Constructor<LoginV2Request>? = null

  public override fun fromJson(reader: JsonReader): LoginV2Request {
    var `username`: String? = null
    var `password`: String? = null
    var `fcmToken`: String? = null
    var `deviceModel`: String? = null
    var `appVersion`: String? = null
    var `osVersion`: String? = null
    // Bits map to parameters: username 0, password 1, fcmToken 2, deviceModel 3, appVersion 4,
    // osVersion 5. Each optional field found clears its bit, and bits 0 and 1 stay set, so finding
    // all four gives 0xffffffc3.
    var mask0 = -1
    reader.beginObject()
    while (reader.hasNext()) {
      when (reader.selectName(options)) {
        0 -> {
          // username was declared non-null so we can expect a value.
          `username` = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("username",
              "username", reader)
        }
        1 -> {
          // password was declared non-null so we can expect a value.
          `password` = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("password",
              "password", reader)
        }
        2 -> {
          `fcmToken` = nullableStringAdapter.fromJson(reader)
          mask0 = mask0 and 0xfffffffb.toInt()
        }
        3 -> {
          `deviceModel` = nullableStringAdapter.fromJson(reader)
          mask0 = mask0 and 0xfffffff7.toInt()
        }
        4 -> {
          `appVersion` = nullableStringAdapter.fromJson(reader)
          mask0 = mask0 and 0xffffffef.toInt()
        }
        5 -> {
          `osVersion` = nullableStringAdapter.fromJson(reader)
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
    // Example: if only fcm_token is absent, bit 2 stays set and mask0 is 0xffffffc7, so the
    // reflective path runs and fcmToken gets its null default.
    if (mask0 == 0xffffffc3.toInt()) {
      // All parameters with defaults are set, invoke the constructor directly
      return LoginV2Request(
          `username` = `username` ?: throw Util.missingProperty("username", "username", reader),
          `password` = `password` ?: throw Util.missingProperty("password", "password", reader),
          `fcmToken` = `fcmToken`,
          `deviceModel` = `deviceModel`,
          `appVersion` = `appVersion`,
          `osVersion` = `osVersion`
      )
    } else {
      // Reflectively invoke the synthetic defaults constructor
      @Suppress("UNCHECKED_CAST")
      val localConstructor: Constructor<LoginV2Request> = this.constructorRef ?:
          LoginV2Request::class.java.getDeclaredConstructor(String::class.java, String::class.java,
          String::class.java, String::class.java, String::class.java, String::class.java,
          Int::class.javaPrimitiveType, Util.DEFAULT_CONSTRUCTOR_MARKER).also {
          this.constructorRef = it }
      // Missing credentials are checked while the arguments are built, so missingProperty is
      // thrown before newInstance; mask0 and the null marker fill the last two parameters.
      return localConstructor.newInstance(
          `username` ?: throw Util.missingProperty("username", "username", reader),
          `password` ?: throw Util.missingProperty("password", "password", reader),
          `fcmToken`,
          `deviceModel`,
          `appVersion`,
          `osVersion`,
          mask0,
          null
      )
    }
  }

  public override fun toJson(writer: JsonWriter, value_: LoginV2Request?) {
    if (value_ == null) {
      throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
    }
    // Null optional values still go through nullableStringAdapter; whether the writer emits each
    // as null or drops the name follows its serializeNulls setting.
    writer.beginObject()
    writer.name("username")
    stringAdapter.toJson(writer, value_.username)
    writer.name("password")
    stringAdapter.toJson(writer, value_.password)
    writer.name("fcm_token")
    nullableStringAdapter.toJson(writer, value_.fcmToken)
    writer.name("device_model")
    nullableStringAdapter.toJson(writer, value_.deviceModel)
    writer.name("app_version")
    nullableStringAdapter.toJson(writer, value_.appVersion)
    writer.name("os_version")
    nullableStringAdapter.toJson(writer, value_.osVersion)
    writer.endObject()
  }

  public override fun toString(): String = "GeneratedJsonAdapter(LoginV2Request)"
}
