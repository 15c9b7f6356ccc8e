/*
 * Converts between JSON objects for queue entries and QueueEntryDto instances using Moshi's
 * streaming reader and writer. Reading matches each key against a fixed name table, decodes its
 * value with a per-type delegate adapter, and clears that key's bit in a presence mask. When the
 * object ends, the mask picks the path: the constructor is called directly if all thirty keys
 * appeared, and otherwise Kotlin's default-argument constructor is called reflectively so that
 * absent keys take their declared defaults. Writing emits the same thirty keys in the same order
 * from the entry's stored properties. The reflective constructor is looked up once and kept in a
 * shared field.
 */
package com.obletor.callertracker.data.remote

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util
import java.io.IOException
import java.lang.reflect.Constructor

/**
 * All delegate adapters are resolved once, here, from the Moshi passed in, and every later read
 * and write reuses them, so the adapters that Moshi supplies for CallableDto and LeadV2Dto decide
 * how the nested "callable" and "lead" objects are handled.
 */
public class QueueEntryDtoJsonAdapter(
  moshi: Moshi,
) : JsonAdapter<QueueEntryDto>() {
  /**
   * The position of each name is the index selectName returns, and the branches in fromJson depend
   * on it: "id" is 0 and "phone_masked" is 29, so inserting or reordering a name shifts every
   * branch and mask bit after it.
   */
  private val options: JsonReader.Options = JsonReader.Options.of("id", "lead_id", "bucket",
      "bucket_label", "position", "reason", "callable_reason", "due_at", "callable", "lead", "name",
      "phone", "campaign", "campaign_id", "status", "priority", "language", "city", "attempt_count",
      "owner_id", "last_attempt_at", "next_action_at", "locked_until", "updated_at", "heat",
      "heat_reason", "sla_due_at", "sla_breached", "is_sample", "phone_masked")

  /**
   * There is one delegate per value type, shared by every key of that type; the boxed class is
   * requested so that JSON null reads and writes as Kotlin null.
   */
  private val nullableLongAdapter: JsonAdapter<Long?> = moshi.adapter(Long::class.javaObjectType,
      emptySet(), "id")

  private val nullableIntAdapter: JsonAdapter<Int?> = moshi.adapter(Int::class.javaObjectType,
      emptySet(), "bucketRaw")

  private val nullableStringAdapter: JsonAdapter<String?> = moshi.adapter(String::class.java,
      emptySet(), "bucketLabel")

  private val nullableCallableDtoAdapter: JsonAdapter<CallableDto?> =
      moshi.adapter(CallableDto::class.java, emptySet(), "callableRaw")

  private val nullableLeadV2DtoAdapter: JsonAdapter<LeadV2Dto?> =
      moshi.adapter(LeadV2Dto::class.java, emptySet(), "leadRaw")

  private val nullableBooleanAdapter: JsonAdapter<Boolean?> =
      moshi.adapter(Boolean::class.javaObjectType, emptySet(), "slaBreached")

  @Volatile
  private var constructorRef: Constructor<QueueEntryDto>? = null

  /**
   * The capacity 35 is the exact length of the text: 21 characters for "GeneratedJsonAdapter(", 13
   * for the class name and 1 for the closing parenthesis.
   */
  override fun toString(): String = buildString(35) {
      append("GeneratedJsonAdapter(").append("QueueEntryDto").append(')')
  }

  /**
   * The reader must be positioned at a JSON object, since beginObject throws on any other shape; a
   * wrongly typed value under a known key fails inside the delegate adapter.
   */
  override fun fromJson(reader: JsonReader): QueueEntryDto {
    // All 32 bits start set, and bit n is cleared when the key at index n of options is read, so
    // any set bit among the low 30 marks a key that never appeared.
    var _mask0 = -1
    var id: Long? = null
    var leadIdRaw: Long? = null
    var bucketRaw: Int? = null
    var bucketLabel: String? = null
    var position: Int? = null
    var reasonRaw: String? = null
    var callableReason: String? = null
    var dueAt: String? = null
    var callableRaw: CallableDto? = null
    var leadRaw: LeadV2Dto? = null
    var name: String? = null
    var phone: String? = null
    var campaign: String? = null
    var campaignId: Long? = null
    var status: String? = null
    var priority: Int? = null
    var language: String? = null
    var city: String? = null
    var attemptCount: Int? = null
    var ownerId: Long? = null
    var lastAttemptAt: String? = null
    var nextActionAt: String? = null
    var lockedUntil: String? = null
    var updatedAt: String? = null
    var heat: String? = null
    var heatReason: String? = null
    var slaDueAt: String? = null
    var slaBreached: Boolean? = null
    var isSample: Boolean? = null
    var phoneMasked: String? = null
    reader.beginObject()
    while (reader.hasNext()) {
      when (reader.selectName(options)) {
        0 -> {
          id = nullableLongAdapter.fromJson(reader)
          // A key present with a JSON null still clears its bit, so an explicit null reaches the
          // constructor, while a missing key gets the property's default; a repeated key
          // overwrites the earlier value.
          _mask0 = _mask0 and 0x1.inv()
        }
        1 -> {
          leadIdRaw = nullableLongAdapter.fromJson(reader)
          _mask0 = _mask0 and 0x2.inv()
        }
        2 -> {
          bucketRaw = nullableIntAdapter.fromJson(reader)
          _mask0 = _mask0 and 0x4.inv()
        }
        3 -> {
          bucketLabel = nullableStringAdapter.fromJson(reader)
          _mask0 = _mask0 and 0x8.inv()
        }
        4 -> {
          position = nullableIntAdapter.fromJson(reader)
          _mask0 = _mask0 and 0x10.inv()
        }
        5 -> {
          reasonRaw = nullableStringAdapter.fromJson(reader)
          _mask0 = _mask0 and 0x20.inv()
        }
        6 -> {
          callableReason = nullableStringAdapter.fromJson(reader)
          _mask0 = _mask0 and 0x40.inv()
        }
        7 -> {
          dueAt = nullableStringAdapter.fromJson(reader)
          _mask0 = _mask0 and 0x80.inv()
        }
        8 -> {
          callableRaw = nullableCallableDtoAdapter.fromJson(reader)
          _mask0 = _mask0 and 0x100.inv()
        }
        9 -> {
          leadRaw = nullableLeadV2DtoAdapter.fromJson(reader)
          _mask0 = _mask0 and 0x200.inv()
        }
        10 -> {
          name = nullableStringAdapter.fromJson(reader)
          _mask0 = _mask0 and 0x400.inv()
        }
        11 -> {
          phone = nullableStringAdapter.fromJson(reader)
          _mask0 = _mask0 and 0x800.inv()
        }
        12 -> {
          campaign = nullableStringAdapter.fromJson(reader)
          _mask0 = _mask0 and 0x1000.inv()
        }
        13 -> {
          campaignId = nullableLongAdapter.fromJson(reader)
          _mask0 = _mask0 and 0x2000.inv()
        }
        14 -> {
          status = nullableStringAdapter.fromJson(reader)
          _mask0 = _mask0 and 0x4000.inv()
        }
        15 -> {
          priority = nullableIntAdapter.fromJson(reader)
          _mask0 = _mask0 and 0x8000.inv()
        }
        16 -> {
          language = nullableStringAdapter.fromJson(reader)
          _mask0 = _mask0 and 0x10000.inv()
        }
        17 -> {
          city = nullableStringAdapter.fromJson(reader)
          _mask0 = _mask0 and 0x20000.inv()
        }
        18 -> {
          attemptCount = nullableIntAdapter.fromJson(reader)
          _mask0 = _mask0 and 0x40000.inv()
        }
        19 -> {
          ownerId = nullableLongAdapter.fromJson(reader)
          _mask0 = _mask0 and 0x80000.inv()
        }
        20 -> {
          lastAttemptAt = nullableStringAdapter.fromJson(reader)
          _mask0 = _mask0 and 0x100000.inv()
        }
        21 -> {
          nextActionAt = nullableStringAdapter.fromJson(reader)
          _mask0 = _mask0 and 0x200000.inv()
        }
        22 -> {
          lockedUntil = nullableStringAdapter.fromJson(reader)
          _mask0 = _mask0 and 0x400000.inv()
        }
        23 -> {
          updatedAt = nullableStringAdapter.fromJson(reader)
          _mask0 = _mask0 and 0x800000.inv()
        }
        24 -> {
          heat = nullableStringAdapter.fromJson(reader)
          _mask0 = _mask0 and 0x1000000.inv()
        }
        25 -> {
          heatReason = nullableStringAdapter.fromJson(reader)
          _mask0 = _mask0 and 0x2000000.inv()
        }
        26 -> {
          slaDueAt = nullableStringAdapter.fromJson(reader)
          _mask0 = _mask0 and 0x4000000.inv()
        }
        27 -> {
          slaBreached = nullableBooleanAdapter.fromJson(reader)
          _mask0 = _mask0 and 0x8000000.inv()
        }
        28 -> {
          isSample = nullableBooleanAdapter.fromJson(reader)
          _mask0 = _mask0 and 0x10000000.inv()
        }
        29 -> {
          phoneMasked = nullableStringAdapter.fromJson(reader)
          // 0x20000000 is bit 29, the last of the thirty keys, so bits 30 and 31 are never
          // cleared.
          _mask0 = _mask0 and 0x20000000.inv()
        }
        -1 -> {
          // Unknown name, skip it.
          reader.skipName()
          reader.skipValue()
        }
      }
    }
    // Consumes the closing brace, which leaves the reader after this object and ready for the next
    // element when entries come from an array.
    reader.endObject()
    // 0xc0000000 is the mask with only bits 30 and 31 still set, meaning all thirty keys were
    // seen. For example, a body holding only "id" and "lead_id" gives -1 and ~0x1 and ~0x2 =
    // 0xFFFFFFFC, which differs, so the reflective branch runs.
    if (_mask0 == 0xc0000000.toInt()) {
      // All parameters with defaults are set, invoke the constructor directly
      return QueueEntryDto(
          id = id,
          leadIdRaw = leadIdRaw,
          bucketRaw = bucketRaw,
          bucketLabel = bucketLabel,
          position = position,
          reasonRaw = reasonRaw,
          callableReason = callableReason,
          dueAt = dueAt,
          callableRaw = callableRaw,
          leadRaw = leadRaw,
          name = name,
          phone = phone,
          campaign = campaign,
          campaignId = campaignId,
          status = status,
          priority = priority,
          language = language,
          city = city,
          attemptCount = attemptCount,
          ownerId = ownerId,
          lastAttemptAt = lastAttemptAt,
          nextActionAt = nextActionAt,
          lockedUntil = lockedUntil,
          updatedAt = updatedAt,
          heat = heat,
          heatReason = heatReason,
          slaDueAt = slaDueAt,
          slaBreached = slaBreached,
          isSample = isSample,
          phoneMasked = phoneMasked
      )
    } else {
      // Reflectively invoke the synthetic defaults constructor for any absent parameters
      @Suppress("UNCHECKED_CAST")
      val localConstructor: Constructor<QueueEntryDto> = this.constructorRef ?:
          QueueEntryDto::class.java.getDeclaredConstructor(Long::class.javaObjectType,
          Long::class.javaObjectType, Int::class.javaObjectType, String::class.java,
          Int::class.javaObjectType, String::class.java, String::class.java, String::class.java,
          CallableDto::class.java, LeadV2Dto::class.java, String::class.java, String::class.java,
          String::class.java, Long::class.javaObjectType, String::class.java,
          Int::class.javaObjectType, String::class.java, String::class.java, Int::class.javaObjectType,
          Long::class.javaObjectType, String::class.java, String::class.java, String::class.java,
          String::class.java, String::class.java, String::class.java, String::class.java,
          Boolean::class.javaObjectType, Boolean::class.javaObjectType, String::class.java,
          Long::class.javaPrimitiveType, Int::class.javaPrimitiveType, String::class.java,
          CallableDto::class.java, LeadV2Dto::class.java, Int::class.javaPrimitiveType,
          Int::class.javaPrimitiveType, Util.DEFAULT_CONSTRUCTOR_MARKER).also {
          // Because of this cache, getDeclaredConstructor runs only on the first read with a
          // missing key. Its parameter list must match the constructor exactly in order and in
          // boxed or primitive types.
          this.constructorRef = it
        }
      // The thirty decoded values come first, in options order. Five more slots follow: the 0L and
      // 0 slots are defaulted by bits 30 and 31 of _mask0, which are never cleared, and the three
      // null slots are defaulted by the second mask, which has every bit set. The final null fills
      // the marker parameter.
      return localConstructor.newInstance(
          id,
          leadIdRaw,
          bucketRaw,
          bucketLabel,
          position,
          reasonRaw,
          callableReason,
          dueAt,
          callableRaw,
          leadRaw,
          name,
          phone,
          campaign,
          campaignId,
          status,
          priority,
          language,
          city,
          attemptCount,
          ownerId,
          lastAttemptAt,
          nextActionAt,
          lockedUntil,
          updatedAt,
          heat,
          heatReason,
          slaDueAt,
          slaBreached,
          isSample,
          phoneMasked,
          0L,
          0,
          null,
          null,
          null,
          _mask0,
          0xffffffff.toInt(),
          null,
      )
    }
  }

  /**
   * Every property is written whatever its value; keys whose value is null are kept or dropped
   * according to the writer's serializeNulls setting.
   */
  override fun toJson(writer: JsonWriter, value_: QueueEntryDto?) {
    if (value_ == null) {
      // A null top-level value is rejected because this adapter has no null branch; the nullSafe()
      // wrapper writes JSON null instead.
      throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
    }
    // Keys are written under the same names and in the same order as options, taking the stored
    // raw properties such as leadIdRaw and reasonRaw, so the output uses the key names that
    // fromJson reads.
    writer.beginObject()
    writer.name("id")
    nullableLongAdapter.toJson(writer, value_.id)
    writer.name("lead_id")
    nullableLongAdapter.toJson(writer, value_.leadIdRaw)
    writer.name("bucket")
    nullableIntAdapter.toJson(writer, value_.bucketRaw)
    writer.name("bucket_label")
    nullableStringAdapter.toJson(writer, value_.bucketLabel)
    writer.name("position")
    nullableIntAdapter.toJson(writer, value_.position)
    writer.name("reason")
    nullableStringAdapter.toJson(writer, value_.reasonRaw)
    writer.name("callable_reason")
    nullableStringAdapter.toJson(writer, value_.callableReason)
    writer.name("due_at")
    nullableStringAdapter.toJson(writer, value_.dueAt)
    writer.name("callable")
    nullableCallableDtoAdapter.toJson(writer, value_.callableRaw)
    writer.name("lead")
    nullableLeadV2DtoAdapter.toJson(writer, value_.leadRaw)
    writer.name("name")
    nullableStringAdapter.toJson(writer, value_.name)
    writer.name("phone")
    nullableStringAdapter.toJson(writer, value_.phone)
    writer.name("campaign")
    nullableStringAdapter.toJson(writer, value_.campaign)
    writer.name("campaign_id")
    nullableLongAdapter.toJson(writer, value_.campaignId)
    writer.name("status")
    nullableStringAdapter.toJson(writer, value_.status)
    writer.name("priority")
    nullableIntAdapter.toJson(writer, value_.priority)
    writer.name("language")
    nullableStringAdapter.toJson(writer, value_.language)
    writer.name("city")
    nullableStringAdapter.toJson(writer, value_.city)
    writer.name("attempt_count")
    nullableIntAdapter.toJson(writer, value_.attemptCount)
    writer.name("owner_id")
    nullableLongAdapter.toJson(writer, value_.ownerId)
    writer.name("last_attempt_at")
    nullableStringAdapter.toJson(writer, value_.lastAttemptAt)
    writer.name("next_action_at")
    nullableStringAdapter.toJson(writer, value_.nextActionAt)
    writer.name("locked_until")
    nullableStringAdapter.toJson(writer, value_.lockedUntil)
    writer.name("updated_at")
    nullableStringAdapter.toJson(writer, value_.updatedAt)
    writer.name("heat")
    nullableStringAdapter.toJson(writer, value_.heat)
    writer.name("heat_reason")
    nullableStringAdapter.toJson(writer, value_.heatReason)
    writer.name("sla_due_at")
    nullableStringAdapter.toJson(writer, value_.slaDueAt)
    writer.name("sla_breached")
    nullableBooleanAdapter.toJson(writer, value_.slaBreached)
    writer.name("is_sample")
    nullableBooleanAdapter.toJson(writer, value_.isSample)
    writer.name("phone_masked")
    nullableStringAdapter.toJson(writer, value_.phoneMasked)
    writer.endObject()
  }
}
