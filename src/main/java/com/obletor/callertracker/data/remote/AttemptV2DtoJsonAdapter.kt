/*
 * Converts an AttemptV2Dto to and from a JSON object with snake_case keys, covering all eighteen
 * of its properties. fromJson reads each key into a local variable. It rejects a null or absent
 * value for any of the six required fields. It also records in a bit mask which of the twelve
 * optional fields were seen. When all twelve were seen it calls the primary constructor; otherwise
 * it passes the mask to a constructor found by reflection and cached in constructorRef, so absent
 * fields take the class's defaults.
 */
package com.obletor.callertracker.data.remote

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

class AttemptV2DtoJsonAdapter(
  moshi: Moshi
) : JsonAdapter<AttemptV2Dto>() {
  /**
   * The position of each name is the index selectName returns, so the when branches in fromJson
   * and the mask bit numbers 6 through 17 both depend on this order; inserting a key shifts all of
   * them.
   */
  private val options: JsonReader.Options = JsonReader.Options.of("uuid", "lead_id",
      "started_at", "duration_sec", "call_type", "disposition", "notes", "followup_at",
      "sentiment", "contact_name", "outcome_detail", "device_model", "app_version", "network_type",
      "reason", "direction", "typed_fields", "is_practice")

  /**
   * Shared by uuid, started_at, call_type and disposition despite its uuid label.
   */
  private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java,
      emptySet(), "uuid")

  /**
   * Looked up by primitive long type for lead_id; a JSON null for this field ends in an exception
   * rather than a null value.
   */
  private val longAdapter: JsonAdapter<Long> = moshi.adapter(Long::class.javaPrimitiveType,
      emptySet(), "leadId")

  private val intAdapter: JsonAdapter<Int> = moshi.adapter(Int::class.javaPrimitiveType,
      emptySet(), "durationSec")

  /**
   * Used by all ten optional string fields, where a JSON null is kept as a Kotlin null.
   */
  private val nullableStringAdapter: JsonAdapter<String?> = moshi.adapter(String::class.java,
      emptySet(), "notes")

  /**
   * Reads typed_fields as a map with string keys and values of any JSON type; the whole map may
   * also be null.
   */
  private val nullableMapOfStringNullableAnyAdapter: JsonAdapter<Map<String, Any?>?> =
      moshi.adapter(Types.newParameterizedType(Map::class.java, String::class.java,
      Any::class.java), emptySet(), "typedFields")

  /**
   * Boxed Boolean type, so that is_practice can read as null instead of failing.
   */
  private val nullableBooleanAdapter: JsonAdapter<Boolean?> =
      moshi.adapter(Boolean::class.javaObjectType, emptySet(), "isPractice")

  /**
   * Filled on the first read that lacks an optional field; volatile so other threads see the
   * cached constructor, and a race only repeats the same lookup.
   */
  @Volatile
  private var constructorRef: Constructor<AttemptV2Dto>? = null

  override fun toString(): String = "GeneratedJsonAdapter(AttemptV2Dto)"

  /**
   * Keys may arrive in any order; if a key repeats, the later value overwrites the earlier one,
   * for required and optional fields alike.
   */
  override fun fromJson(reader: JsonReader): AttemptV2Dto {
    var uuid: String? = null
    var leadId: Long? = null
    var startedAt: String? = null
    var durationSec: Int? = null
    var callType: String? = null
    var disposition: String? = null
    var notes: String? = null
    var followupAt: String? = null
    var sentiment: String? = null
    var contactName: String? = null
    var outcomeDetail: String? = null
    var deviceModel: String? = null
    var appVersion: String? = null
    var networkType: String? = null
    var reason: String? = null
    var direction: String? = null
    var typedFields: Map<String, Any?>? = null
    var isPractice: Boolean? = null
    // A cleared bit marks an optional field that was present in the JSON.
    var mask0 = -1
    reader.beginObject()
    while (reader.hasNext()) {
      // selectName matches the next key against options and returns its index, or -1 for a key not
      // in the table.
      when (reader.selectName(options)) {
        // An explicit null for a required field fails at once with unexpectedNull, while an absent
        // one is caught only after the loop with missingProperty.
        0 -> uuid = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("uuid", "uuid",
            reader)
        1 -> leadId = longAdapter.fromJson(reader) ?: throw Util.unexpectedNull("leadId",
            "lead_id", reader)
        2 -> startedAt = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("startedAt",
            "started_at", reader)
        3 -> durationSec = intAdapter.fromJson(reader) ?: throw Util.unexpectedNull("durationSec",
            "duration_sec", reader)
        4 -> callType = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("callType",
            "call_type", reader)
        5 -> disposition = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("disposition",
            "disposition", reader)
        // The bit is cleared even when the value read is null, so an explicit JSON null overrides
        // the field's default, unlike an absent key.
        6 -> {
          notes = nullableStringAdapter.fromJson(reader)
          mask0 = mask0 and (1 shl 6).inv()
        }
        7 -> {
          followupAt = nullableStringAdapter.fromJson(reader)
          mask0 = mask0 and (1 shl 7).inv()
        }
        8 -> {
          sentiment = nullableStringAdapter.fromJson(reader)
          mask0 = mask0 and (1 shl 8).inv()
        }
        9 -> {
          contactName = nullableStringAdapter.fromJson(reader)
          mask0 = mask0 and (1 shl 9).inv()
        }
        10 -> {
          outcomeDetail = nullableStringAdapter.fromJson(reader)
          mask0 = mask0 and (1 shl 10).inv()
        }
        11 -> {
          deviceModel = nullableStringAdapter.fromJson(reader)
          mask0 = mask0 and (1 shl 11).inv()
        }
        12 -> {
          appVersion = nullableStringAdapter.fromJson(reader)
          mask0 = mask0 and (1 shl 12).inv()
        }
        13 -> {
          networkType = nullableStringAdapter.fromJson(reader)
          mask0 = mask0 and (1 shl 13).inv()
        }
        14 -> {
          reason = nullableStringAdapter.fromJson(reader)
          mask0 = mask0 and (1 shl 14).inv()
        }
        15 -> {
          direction = nullableStringAdapter.fromJson(reader)
          mask0 = mask0 and (1 shl 15).inv()
        }
        16 -> {
          typedFields = nullableMapOfStringNullableAnyAdapter.fromJson(reader)
          mask0 = mask0 and (1 shl 16).inv()
        }
        17 -> {
          isPractice = nullableBooleanAdapter.fromJson(reader)
          mask0 = mask0 and (1 shl 17).inv()
        }
        -1 -> {
          // Unknown name, skip it.
          reader.skipName()
          reader.skipValue()
        }
      }
    }
    reader.endObject()
    // 0xfffc003f has bits 0 to 5 and 18 to 31 set and bits 6 to 17 clear, so it matches only when
    // every optional field's bit was cleared; for example, JSON carrying only notes and
    // is_practice among the optional keys leaves mask0 at 0xfffdffbf and takes the else branch.
    if (mask0 == 0xfffc003f.toInt()) {
      // Every optional field was present, so the primary constructor is used.
      return AttemptV2Dto(
          uuid = uuid ?: throw Util.missingProperty("uuid", "uuid", reader),
          leadId = leadId ?: throw Util.missingProperty("leadId", "lead_id", reader),
          startedAt = startedAt ?: throw Util.missingProperty("startedAt", "started_at", reader),
          durationSec = durationSec ?: throw Util.missingProperty("durationSec", "duration_sec",
              reader),
          callType = callType ?: throw Util.missingProperty("callType", "call_type", reader),
          disposition = disposition ?: throw Util.missingProperty("disposition", "disposition",
              reader),
          notes = notes,
          followupAt = followupAt,
          sentiment = sentiment,
          contactName = contactName,
          outcomeDetail = outcomeDetail,
          deviceModel = deviceModel,
          appVersion = appVersion,
          networkType = networkType,
          reason = reason,
          direction = direction,
          typedFields = typedFields,
          isPractice = isPractice,
      )
    } else {
      // Some optional fields were absent; the synthetic defaults constructor fills them in.
      val localConstructor: Constructor<AttemptV2Dto> = this.constructorRef
          ?: AttemptV2Dto::class.java.getDeclaredConstructor(String::class.java,
              Long::class.javaPrimitiveType, String::class.java, Int::class.javaPrimitiveType,
              String::class.java, String::class.java, String::class.java, String::class.java,
              String::class.java, String::class.java, String::class.java, String::class.java,
              String::class.java, String::class.java, String::class.java, String::class.java,
              Map::class.java, Boolean::class.javaObjectType, Int::class.javaPrimitiveType,
              Util.DEFAULT_CONSTRUCTOR_MARKER).also { this.constructorRef = it }
      // The trailing mask0 tells that constructor which parameters to replace with their defaults,
      // a set bit meaning absent, and the final null fills the marker parameter included in the
      // reflective lookup above; required fields are still checked here first.
      return localConstructor.newInstance(
          uuid ?: throw Util.missingProperty("uuid", "uuid", reader),
          leadId ?: throw Util.missingProperty("leadId", "lead_id", reader),
          startedAt ?: throw Util.missingProperty("startedAt", "started_at", reader),
          durationSec ?: throw Util.missingProperty("durationSec", "duration_sec", reader),
          callType ?: throw Util.missingProperty("callType", "call_type", reader),
          disposition ?: throw Util.missingProperty("disposition", "disposition", reader),
          notes,
          followupAt,
          sentiment,
          contactName,
          outcomeDetail,
          deviceModel,
          appVersion,
          networkType,
          reason,
          direction,
          typedFields,
          isPractice,
          mask0,
          null
      )
    }
  }

  /**
   * Writes all eighteen keys in the options order; whether a null optional value appears in the
   * output is left to the writer's serializeNulls setting.
   */
  override fun toJson(writer: JsonWriter, value_: AttemptV2Dto?) {
    if (value_ == null) {
      throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
    }
    writer.beginObject()
    writer.name("uuid")
    stringAdapter.toJson(writer, value_.uuid)
    writer.name("lead_id")
    longAdapter.toJson(writer, value_.leadId)
    writer.name("started_at")
    stringAdapter.toJson(writer, value_.startedAt)
    writer.name("duration_sec")
    intAdapter.toJson(writer, value_.durationSec)
    writer.name("call_type")
    stringAdapter.toJson(writer, value_.callType)
    writer.name("disposition")
    stringAdapter.toJson(writer, value_.disposition)
    writer.name("notes")
    nullableStringAdapter.toJson(writer, value_.notes)
    writer.name("followup_at")
    nullableStringAdapter.toJson(writer, value_.followupAt)
    writer.name("sentiment")
    nullableStringAdapter.toJson(writer, value_.sentiment)
    writer.name("contact_name")
    nullableStringAdapter.toJson(writer, value_.contactName)
    writer.name("outcome_detail")
    nullableStringAdapter.toJson(writer, value_.outcomeDetail)
    writer.name("device_model")
    nullableStringAdapter.toJson(writer, value_.deviceModel)
    writer.name("app_version")
    nullableStringAdapter.toJson(writer, value_.appVersion)
    writer.name("network_type")
    nullableStringAdapter.toJson(writer, value_.networkType)
    writer.name("reason")
    nullableStringAdapter.toJson(writer, value_.reason)
    writer.name("direction")
    nullableStringAdapter.toJson(writer, value_.direction)
    writer.name("typed_fields")
    nullableMapOfStringNullableAnyAdapter.toJson(writer, value_.typedFields)
    writer.name("is_practice")
    nullableBooleanAdapter.toJson(writer, value_.isPractice)
    writer.endObject()
  }
}
