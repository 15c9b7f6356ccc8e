/*
 * Converts HeartbeatResponse objects to and from JSON. Reading matches keys against a fixed name
 * list, stores values in locals and tracks in a bit mask which optional keys appeared. Because ok
 * is required, a null or missing ok throws instead of taking a default. When all seven optional
 * keys appeared, the plain constructor is used; otherwise a stored reflective defaults constructor
 * receives the mask.
 */
package com.obletor.callertracker.data.remote

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

class HeartbeatResponseJsonAdapter(
  moshi: Moshi
) : JsonAdapter<HeartbeatResponse>() {
  /**
   * Index order here gives both selectName's return value and the mask bit; ok at index 0 owns bit
   * 0 but never clears it, since it has no default.
   */
  private val options: JsonReader.Options = JsonReader.Options.of("ok",
      "accepted",
      "fcm",
      "user_id",
      "last_seen_at",
      "server_time",
      "config_version",
      "error")

  /**
   * This non-null Boolean adapter is used only for ok, whose null is rejected by the read below.
   */
  private val booleanAdapter: JsonAdapter<Boolean> = moshi.adapter(Boolean::class.java, emptySet(),
      "ok")

  /**
   * It is built from a parameterized List<String> type so the elements are read as strings.
   */
  private val nullableListOfStringAdapter: JsonAdapter<List<String>?> = moshi.adapter(Types.newParameterizedType(List::class.java,
      String::class.java), emptySet(), "accepted")

  /**
   * The Moshi instance passed in supplies the adapter for the nested fcm type.
   */
  private val nullableFcmRegistrationDtoAdapter: JsonAdapter<FcmRegistrationDto?> =
      moshi.adapter(FcmRegistrationDto::class.java, emptySet(), "fcm")

  private val nullableLongAdapter: JsonAdapter<Long?> = moshi.adapter(Long::class.javaObjectType,
      emptySet(), "userId")

  /**
   * Shared by last_seen_at, server_time and error.
   */
  private val nullableStringAdapter: JsonAdapter<String?> = moshi.adapter(String::class.java,
      emptySet(), "lastSeenAt")

  private val nullableIntAdapter: JsonAdapter<Int?> = moshi.adapter(Int::class.javaObjectType,
      emptySet(), "configVersion")

  @Volatile
  private var constructorRef: Constructor<HeartbeatResponse>? = null

  override fun toString(): String = buildString(39) {
      append("GeneratedJsonAdapter(").append("HeartbeatResponse").append(')')
  }

  override fun fromJson(reader: JsonReader): HeartbeatResponse {
      var ok: Boolean? = null
      var accepted: List<String>? = null
      var fcm: FcmRegistrationDto? = null
      var userId: Long? = null
      var lastSeenAt: String? = null
      var serverTime: String? = null
      var configVersion: Int? = null
      var error: String? = null
      var mask: Int = -1
      reader.beginObject()
      while (reader.hasNext()) {
          when (reader.selectName(options)) {
              0 -> {
                  // A present ok whose value is JSON null throws here through unexpectedNull,
                  // while an absent ok is caught only after the whole object is read.
                  ok = booleanAdapter.fromJson(reader) ?: throw Util.unexpectedNull("ok", "ok",
                      reader)
              }
              1 -> {
                  accepted = nullableListOfStringAdapter.fromJson(reader)
                  mask = mask and 0xfffffffd.toInt()
              }
              2 -> {
                  fcm = nullableFcmRegistrationDtoAdapter.fromJson(reader)
                  mask = mask and 0xfffffffb.toInt()
              }
              3 -> {
                  userId = nullableLongAdapter.fromJson(reader)
                  mask = mask and 0xfffffff7.toInt()
              }
              4 -> {
                  lastSeenAt = nullableStringAdapter.fromJson(reader)
                  mask = mask and 0xffffffef.toInt()
              }
              5 -> {
                  serverTime = nullableStringAdapter.fromJson(reader)
                  mask = mask and 0xffffffdf.toInt()
              }
              6 -> {
                  configVersion = nullableIntAdapter.fromJson(reader)
                  mask = mask and 0xffffffbf.toInt()
              }
              7 -> {
                  error = nullableStringAdapter.fromJson(reader)
                  mask = mask and 0xffffff7f.toInt()
              }
              -1 -> {
                  // Unknown name, skip it.
                  reader.skipName()
                  // The unmatched key and its full value are dropped, so unknown keys never fail
                  // the read.
                  reader.skipValue()
              }
          }
      }
      reader.endObject()
      // With bits 1 to 7 cleared and bit 0 still set, the mask is 0xffffff01. A reply holding only
      // ok and error leaves bits 1 to 6 set, giving 0xffffff7f, and goes to the reflective path.
      if (mask == 0xffffff01.toInt()) {
          // All parameters with defaults were set; check the required argument and invoke the
          // primary constructor directly.
          @Suppress("UNCHECKED_CAST")
          return HeartbeatResponse(
              ok = ok ?: throw Util.missingProperty("ok", "ok", reader),
              accepted = accepted,
              fcm = fcm,
              userId = userId,
              lastSeenAt = lastSeenAt,
              serverTime = serverTime,
              configVersion = configVersion,
              error = error
          )
      }

      // At least one parameter with a default was not set; look up (or reflectively create) the
      // default-constructor.
      val localConstructor: Constructor<HeartbeatResponse> = this.constructorRef ?:
          HeartbeatResponse::class.java.getDeclaredConstructor(Boolean::class.java,
          List::class.java, FcmRegistrationDto::class.java, Long::class.javaObjectType,
          String::class.java, String::class.java, Int::class.javaObjectType, String::class.java,
          Int::class.javaPrimitiveType, Util.DEFAULT_CONSTRUCTOR_MARKER).also {
          // Stores the constructor found from the eight field types, an int mask and the marker,
          // so later partial replies skip the lookup.
          this.constructorRef = it
      }
      // Call the default (synthetic) defaults-containing constructor with all parameters *and* a
      // mask
      return localConstructor.newInstance(
          /* ok = */ ok ?: throw Util.missingProperty("ok", "ok", reader),
          /* accepted = */ accepted,
          /* fcm = */ fcm,
          /* userId = */ userId,
          /* lastSeenAt = */ lastSeenAt,
          /* serverTime = */ serverTime,
          /* configVersion = */ configVersion,
          /* error = */ error,
          /* mask = */ mask,
          /* DefaultConstructorMarker = */ null
      )
  }

  /**
   * A null value throws before any output, and all eight keys are then written in options order,
   * null ones included.
   */
  override fun toJson(writer: JsonWriter, value_: HeartbeatResponse?) {
      if (value_ == null) {
          throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
      }
      writer.beginObject()
      writer.name("ok")
      booleanAdapter.toJson(writer, value_.ok)
      writer.name("accepted")
      nullableListOfStringAdapter.toJson(writer, value_.accepted)
      writer.name("fcm")
      nullableFcmRegistrationDtoAdapter.toJson(writer, value_.fcm)
      writer.name("user_id")
      nullableLongAdapter.toJson(writer, value_.userId)
      writer.name("last_seen_at")
      nullableStringAdapter.toJson(writer, value_.lastSeenAt)
      writer.name("server_time")
      nullableStringAdapter.toJson(writer, value_.serverTime)
      writer.name("config_version")
      nullableIntAdapter.toJson(writer, value_.configVersion)
      writer.name("error")
      nullableStringAdapter.toJson(writer, value_.error)
      writer.endObject()
  }
}
