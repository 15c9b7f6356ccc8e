/*
 * Converts AttemptHistoryDto to and from a JSON object with eighteen snake_case keys, reusing
 * Moshi's per-type adapters for each value. fromJson matches each key through options and clears
 * that key's bit in mask0. When all eighteen keys were seen it calls the primary constructor.
 * Otherwise it uses a cached reflective default-argument constructor, so absent keys fall back to
 * the class's declared defaults. toJson writes every mapped property back under its key, in the
 * same order.
 */
package com.obletor.callertracker.data.remote

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

@Suppress("DEPRECATION")
class AttemptHistoryDtoJsonAdapter(moshi: Moshi) : JsonAdapter<AttemptHistoryDto>() {
  /**
   * A key's position in this list is the index selectName returns, which is also its when branch
   * and its mask bit. Inserting a key therefore means renumbering both.
   */
  private val options: JsonReader.Options =
      JsonReader.Options.of("uuid", "id", "lead_id", "started_at", "at", "duration_sec",
      "call_type", "disposition", "sentiment", "notes", "caller_name", "agent_name", "contact_name",
      "outcome_detail", "followup_at", "updated_at", "reason", "direction")

  /**
   * A single adapter is shared by every nullable String property.
   */
  private val nullableStringAdapter: JsonAdapter<String?> = moshi.adapter(String::class.java,
      emptySet(), "uuid")

  private val nullableLongAdapter: JsonAdapter<Long?> = moshi.adapter(Long::class.javaObjectType,
      emptySet(), "id")

  /**
   * This is the non-null Long adapter for lead_id. fromJson turns a null result into an error
   * instead of storing it.
   */
  private val longAdapter: JsonAdapter<Long> = moshi.adapter(Long::class.java, emptySet(),
      "leadId")

  private val nullableIntAdapter: JsonAdapter<Int?> = moshi.adapter(Int::class.javaObjectType,
      emptySet(), "durationSec")

  @Volatile
  private var constructorRef: Constructor<AttemptHistoryDto>? = null

  override fun toString(): String = buildString(39) {
      append("GeneratedJsonAdapter(").append("AttemptHistoryDto").append(')')
      }

  override fun fromJson(reader: JsonReader): AttemptHistoryDto {
    var uuid: String? = null
    var id: Long? = null
    var leadId: Long = 0L
    var startedAtRaw: String? = null
    var at: String? = null
    var durationSec: Int? = null
    var callType: String? = null
    var disposition: String? = null
    var sentiment: String? = null
    var notes: String? = null
    var callerNameRaw: String? = null
    var agentName: String? = null
    var contactName: String? = null
    var outcomeDetail: String? = null
    var followupAt: String? = null
    var updatedAt: String? = null
    var reason: String? = null
    var direction: String? = null
    // mask0 starts with all 32 bits set. Bit n is cleared when the key at options index n is read,
    // even if its value is JSON null. This is how a present null is told apart from an absent key.
    var mask0 = -1
    reader.beginObject()
    while (reader.hasNext()) {
      when (reader.selectName(options)) {
        -1 -> {
          // Unknown keys are consumed name then value, so the reader stays positioned on the next
          // key.
          reader.skipName()
          reader.skipValue()
        }
        0 -> {
          uuid = nullableStringAdapter.fromJson(reader)
          mask0 = mask0 and 0x00000001.inv()
        }
        1 -> {
          id = nullableLongAdapter.fromJson(reader)
          mask0 = mask0 and 0x00000002.inv()
        }
        2 -> {
          // Unlike the other keys, lead_id rejects null. The error names both the property and the
          // JSON key. If lead_id is absent, this 0L is ignored and the default applies.
          leadId = longAdapter.fromJson(reader) ?: throw Util.unexpectedNull("leadId", "lead_id",
              reader)
          mask0 = mask0 and 0x00000004.inv()
        }
        3 -> {
          startedAtRaw = nullableStringAdapter.fromJson(reader)
          mask0 = mask0 and 0x00000008.inv()
        }
        4 -> {
          at = nullableStringAdapter.fromJson(reader)
          mask0 = mask0 and 0x00000010.inv()
        }
        5 -> {
          durationSec = nullableIntAdapter.fromJson(reader)
          mask0 = mask0 and 0x00000020.inv()
        }
        6 -> {
          callType = nullableStringAdapter.fromJson(reader)
          mask0 = mask0 and 0x00000040.inv()
        }
        7 -> {
          disposition = nullableStringAdapter.fromJson(reader)
          mask0 = mask0 and 0x00000080.inv()
        }
        8 -> {
          sentiment = nullableStringAdapter.fromJson(reader)
          mask0 = mask0 and 0x00000100.inv()
        }
        9 -> {
          notes = nullableStringAdapter.fromJson(reader)
          mask0 = mask0 and 0x00000200.inv()
        }
        10 -> {
          callerNameRaw = nullableStringAdapter.fromJson(reader)
          mask0 = mask0 and 0x00000400.inv()
        }
        11 -> {
          agentName = nullableStringAdapter.fromJson(reader)
          mask0 = mask0 and 0x00000800.inv()
        }
        12 -> {
          contactName = nullableStringAdapter.fromJson(reader)
          mask0 = mask0 and 0x00001000.inv()
        }
        13 -> {
          outcomeDetail = nullableStringAdapter.fromJson(reader)
          mask0 = mask0 and 0x00002000.inv()
        }
        14 -> {
          followupAt = nullableStringAdapter.fromJson(reader)
          mask0 = mask0 and 0x00004000.inv()
        }
        15 -> {
          updatedAt = nullableStringAdapter.fromJson(reader)
          mask0 = mask0 and 0x00008000.inv()
        }
        16 -> {
          reason = nullableStringAdapter.fromJson(reader)
          mask0 = mask0 and 0x00010000.inv()
        }
        17 -> {
          direction = nullableStringAdapter.fromJson(reader)
          mask0 = mask0 and 0x00020000.inv()
        }
        else -> Unit
      }
    }
    reader.endObject()
    // The constant 0xfffc0000 has bits 0 through 17 clear, meaning every key was present. For
    // example, a body holding only uuid and lead_id leaves mask0 = 0xfffffffa. That value fails
    // this test, so parsing takes the reflective path.
    if (mask0 == 0xfffc0000.toInt()) {
      return AttemptHistoryDto(uuid, id, leadId, startedAtRaw, at, durationSec, callType,
          disposition, sentiment, notes, callerNameRaw, agentName, contactName, outcomeDetail,
          followupAt, updatedAt, reason, direction)
    }
    // The Kotlin default-argument constructor takes twenty declared parameters, then the Int mask
    // and a marker. The listed types must match exactly or the lookup throws.
    val localConstructor: Constructor<AttemptHistoryDto> = this.constructorRef ?:
        AttemptHistoryDto::class.java.getDeclaredConstructor(String::class.java,
        Long::class.javaObjectType, Long::class.javaPrimitiveType, String::class.java,
        String::class.java, Int::class.javaObjectType, String::class.java, String::class.java,
        String::class.java, String::class.java, String::class.java, String::class.java,
        String::class.java, String::class.java, String::class.java, String::class.java,
        String::class.java, String::class.java, String::class.java, String::class.java,
        Int::class.javaPrimitiveType, Util.DEFAULT_CONSTRUCTOR_MARKER).also {
        this.constructorRef = it }
    // The last two parameters are not read from JSON and get null. Their mask bits 18 and 19 are
    // never cleared, so they take their declared defaults, as does every parameter whose key was
    // absent.
    return localConstructor.newInstance(
        uuid,
        id,
        leadId,
        startedAtRaw,
        at,
        durationSec,
        callType,
        disposition,
        sentiment,
        notes,
        callerNameRaw,
        agentName,
        contactName,
        outcomeDetail,
        followupAt,
        updatedAt,
        reason,
        direction,
        null,
        null,
        /* mask0 = */ mask0,
        /* DefaultConstructorMarker = */ null
    )
  }

  override fun toJson(writer: JsonWriter, value_: AttemptHistoryDto?) {
    if (value_ == null) {
      throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
    }
    // Every mapped key is written in options order, including those holding null. The two
    // constructor parameters without keys are not written.
    writer.beginObject()
    writer.name("uuid")
    nullableStringAdapter.toJson(writer, value_.uuid)
    writer.name("id")
    nullableLongAdapter.toJson(writer, value_.id)
    writer.name("lead_id")
    longAdapter.toJson(writer, value_.leadId)
    writer.name("started_at")
    nullableStringAdapter.toJson(writer, value_.startedAtRaw)
    writer.name("at")
    nullableStringAdapter.toJson(writer, value_.at)
    writer.name("duration_sec")
    nullableIntAdapter.toJson(writer, value_.durationSec)
    writer.name("call_type")
    nullableStringAdapter.toJson(writer, value_.callType)
    writer.name("disposition")
    nullableStringAdapter.toJson(writer, value_.disposition)
    writer.name("sentiment")
    nullableStringAdapter.toJson(writer, value_.sentiment)
    writer.name("notes")
    nullableStringAdapter.toJson(writer, value_.notes)
    writer.name("caller_name")
    nullableStringAdapter.toJson(writer, value_.callerNameRaw)
    writer.name("agent_name")
    nullableStringAdapter.toJson(writer, value_.agentName)
    writer.name("contact_name")
    nullableStringAdapter.toJson(writer, value_.contactName)
    writer.name("outcome_detail")
    nullableStringAdapter.toJson(writer, value_.outcomeDetail)
    writer.name("followup_at")
    nullableStringAdapter.toJson(writer, value_.followupAt)
    writer.name("updated_at")
    nullableStringAdapter.toJson(writer, value_.updatedAt)
    writer.name("reason")
    nullableStringAdapter.toJson(writer, value_.reason)
    writer.name("direction")
    nullableStringAdapter.toJson(writer, value_.direction)
    writer.endObject()
  }
}
