/*
 * Converts HeartbeatRequest objects to and from JSON objects with snake_case keys, and all ten
 * fields are nullable. Reading walks the object once. It stores each recognized value in a local
 * and clears that field's bit in a mask. It then builds the request with the plain constructor if
 * every key appeared, or otherwise with a reflectively found defaults constructor that takes the
 * mask. The options list, the mask bits and the constructor argument order all follow the same
 * field sequence, so they must change together.
 */
package com.obletor.callertracker.data.remote

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

class HeartbeatRequestJsonAdapter(
  moshi: Moshi
) : JsonAdapter<HeartbeatRequest>() {
  /**
   * Each name's position here is the index selectName returns, and that index is also the mask bit
   * fromJson clears, so uuid is bit 0 and fcm_token is bit 9.
   */
  private val options: JsonReader.Options = JsonReader.Options.of("uuid",
      "at",
      "monitoring_active",
      "battery_optimised",
      "exact_alarms_allowed",
      "pending_count",
      "app_version",
      "device_model",
      "network_type",
      "fcm_token")

  /**
   * This one nullable string adapter serves all six string fields, not just uuid, and a JSON null
   * yields a Kotlin null rather than an error.
   */
  private val nullableStringAdapter: JsonAdapter<String?> = moshi.adapter(String::class.java,
      emptySet(), "uuid")

  private val nullableBooleanAdapter: JsonAdapter<Boolean?> = moshi.adapter(Boolean::class.javaObjectType,
      emptySet(), "monitoringActive")

  private val nullableIntAdapter: JsonAdapter<Int?> = moshi.adapter(Int::class.javaObjectType,
      emptySet(), "pendingCount")

  @Volatile
  private var constructorRef: Constructor<HeartbeatRequest>? = null

  /**
   * Capacity 38 is the exact length of the label built below.
   */
  override fun toString(): String = buildString(38) {
      append("GeneratedJsonAdapter(").append("HeartbeatRequest").append(')')
  }

  override fun fromJson(reader: JsonReader): HeartbeatRequest {
      var uuid: String? = null
      var at: String? = null
      var monitoringActive: Boolean? = null
      var batteryOptimised: Boolean? = null
      var exactAlarmsAllowed: Boolean? = null
      var pendingCount: Int? = null
      var appVersion: String? = null
      var deviceModel: String? = null
      var networkType: String? = null
      var fcmToken: String? = null
      // Every bit starts set, meaning the key was not seen. A key that appears clears its bit even
      // when its value is JSON null, so an explicit null is passed on as null, while an absent key
      // is left to the constructor default.
      var mask: Int = -1
      reader.beginObject()
      while (reader.hasNext()) {
          when (reader.selectName(options)) {
              0 -> {
                  uuid = nullableStringAdapter.fromJson(reader)
                  // Each branch clears only the bit for its own option index, so index 5, for
                  // example, clears 0x20.
                  mask = mask and 0xfffffffe.toInt()
              }
              1 -> {
                  at = nullableStringAdapter.fromJson(reader)
                  mask = mask and 0xfffffffd.toInt()
              }
              2 -> {
                  monitoringActive = nullableBooleanAdapter.fromJson(reader)
                  mask = mask and 0xfffffffb.toInt()
              }
              3 -> {
                  batteryOptimised = nullableBooleanAdapter.fromJson(reader)
                  mask = mask and 0xfffffff7.toInt()
              }
              4 -> {
                  exactAlarmsAllowed = nullableBooleanAdapter.fromJson(reader)
                  mask = mask and 0xffffffef.toInt()
              }
              5 -> {
                  pendingCount = nullableIntAdapter.fromJson(reader)
                  mask = mask and 0xffffffdf.toInt()
              }
              6 -> {
                  appVersion = nullableStringAdapter.fromJson(reader)
                  mask = mask and 0xffffffbf.toInt()
              }
              7 -> {
                  deviceModel = nullableStringAdapter.fromJson(reader)
                  mask = mask and 0xffffff7f.toInt()
              }
              8 -> {
                  networkType = nullableStringAdapter.fromJson(reader)
                  mask = mask and 0xfffffeff.toInt()
              }
              9 -> {
                  fcmToken = nullableStringAdapter.fromJson(reader)
                  mask = mask and 0xfffffdff.toInt()
              }
              -1 -> {
                  // Unknown name, skip it.
                  reader.skipName()
                  // skipName drops the unmatched key and skipValue drops its whole value, nested
                  // objects included, so unknown keys never fail the read.
                  reader.skipValue()
              }
          }
      }
      reader.endObject()
      // With all ten keys present, the low ten bits are clear and the mask is 0xfffffc00. If
      // network_type is absent, bit 8 stays set, the mask is 0xfffffd00, and the reflective path
      // below runs instead.
      if (mask == 0xfffffc00.toInt()) {
          // All parameters with defaults were set; invoke the primary constructor directly.
          return HeartbeatRequest(
              uuid = uuid,
              at = at,
              monitoringActive = monitoringActive,
              batteryOptimised = batteryOptimised,
              exactAlarmsAllowed = exactAlarmsAllowed,
              pendingCount = pendingCount,
              appVersion = appVersion,
              deviceModel = deviceModel,
              networkType = networkType,
              fcmToken = fcmToken
          )
      }

      // At least one parameter with a default was not set; look up (or reflectively create) the
      // default-constructor.
      val localConstructor: Constructor<HeartbeatRequest> = this.constructorRef ?:
          HeartbeatRequest::class.java.getDeclaredConstructor(String::class.java,
          String::class.java, Boolean::class.javaObjectType, Boolean::class.javaObjectType,
          Boolean::class.javaObjectType, Int::class.javaObjectType, String::class.java,
          String::class.java, String::class.java, String::class.java, Int::class.javaPrimitiveType,
          Util.DEFAULT_CONSTRUCTOR_MARKER).also {
          // The signature is the ten field types plus an int mask and the marker, and the lookup
          // runs only on the first partial object.
          this.constructorRef = it
      }
      // Call the default (synthetic) defaults-containing constructor with all parameters *and* a
      // mask
      return localConstructor.newInstance(
          /* uuid = */ uuid,
          /* at = */ at,
          /* monitoringActive = */ monitoringActive,
          /* batteryOptimised = */ batteryOptimised,
          /* exactAlarmsAllowed = */ exactAlarmsAllowed,
          /* pendingCount = */ pendingCount,
          /* appVersion = */ appVersion,
          /* deviceModel = */ deviceModel,
          /* networkType = */ networkType,
          /* fcmToken = */ fcmToken,
          /* mask = */ mask,
          /* DefaultConstructorMarker = */ null
      )
  }

  /**
   * A null value throws before anything is written. Keys are then written in options order, and a
   * null field goes to the writer as a null value, which Moshi's writer omits along with its name
   * unless serializeNulls is on.
   */
  override fun toJson(writer: JsonWriter, value_: HeartbeatRequest?) {
      if (value_ == null) {
          throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
      }
      writer.beginObject()
      writer.name("uuid")
      nullableStringAdapter.toJson(writer, value_.uuid)
      writer.name("at")
      nullableStringAdapter.toJson(writer, value_.at)
      writer.name("monitoring_active")
      nullableBooleanAdapter.toJson(writer, value_.monitoringActive)
      writer.name("battery_optimised")
      nullableBooleanAdapter.toJson(writer, value_.batteryOptimised)
      writer.name("exact_alarms_allowed")
      nullableBooleanAdapter.toJson(writer, value_.exactAlarmsAllowed)
      writer.name("pending_count")
      nullableIntAdapter.toJson(writer, value_.pendingCount)
      writer.name("app_version")
      nullableStringAdapter.toJson(writer, value_.appVersion)
      writer.name("device_model")
      nullableStringAdapter.toJson(writer, value_.deviceModel)
      writer.name("network_type")
      nullableStringAdapter.toJson(writer, value_.networkType)
      writer.name("fcm_token")
      nullableStringAdapter.toJson(writer, value_.fcmToken)
      writer.endObject()
  }
}
