/*
 * Converts JSON snooze entries to FollowupSnoozeDto and back. fromJson clears a mask bit for each
 * optional key it reads. It uses the direct constructor when all five optional keys appeared, and
 * a cached reflective default-aware constructor otherwise. uuid must be present and non-null.
 * toJson writes all six keys in the DTO's declared order.
 */
package com.obletor.callertracker.data.remote

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

@Suppress("WRONG_MODIFIER_TARGET", "UNCHECKED_CAST", "UNUSED_ANONYMOUS_PARAMETER", "USELESS_CAST")
public class FollowupSnoozeDtoJsonAdapter(
    moshi: Moshi,
  ) : JsonAdapter<FollowupSnoozeDto>() {
  @Volatile
  private var constructorRef: Constructor<FollowupSnoozeDto>? = null
  /**
   * Indices in this key list match both the when branches and the mask bits; bit 0 belongs to uuid
   * but is never cleared.
   */
  private val options: JsonReader.Options = JsonReader.Options.of("uuid", "followup_uuid", "followup_id", "lead_id", "snooze_minutes", "due_at")
  private val stringAdapter: JsonAdapter<String> = moshi.adapter<String>(String::class.java, emptySet(), "uuid")
  private val nullableStringAdapter: JsonAdapter<String?> = moshi.adapter<String?>(String::class.java, emptySet(), "followupUuid")
  private val nullableLongAdapter: JsonAdapter<Long?> = moshi.adapter<Long?>(Long::class.javaObjectType, emptySet(), "followupId")
  private val nullableIntAdapter: JsonAdapter<Int?> = moshi.adapter<Int?>(Int::class.javaObjectType, emptySet(), "snoozeMinutes")
  public override fun toString(): String = buildString(39) {
      append("GeneratedJsonAdapter(").append("FollowupSnoozeDto").append(')')
  }

  public override fun fromJson(reader: JsonReader): FollowupSnoozeDto {
    var uuid: String? = null
    var followupUuid: String? = null
    var followupId: Long? = null
    var leadId: Long? = null
    var snoozeMinutes: Int? = null
    var newDueAt: String? = null
    var mask0 = -1
    reader.beginObject()
    while (reader.hasNext()) {
      when (reader.selectName(options)) {
        // A JSON null uuid throws at once; a missing uuid is reported after the loop.
        0 -> uuid = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("uuid", "uuid",
            reader)
        1 -> {
          followupUuid = nullableStringAdapter.fromJson(reader)
          mask0 = mask0 and 0xfffffffd.toInt()
        }
        2 -> {
          followupId = nullableLongAdapter.fromJson(reader)
          mask0 = mask0 and 0xfffffffb.toInt()
        }
        3 -> {
          leadId = nullableLongAdapter.fromJson(reader)
          mask0 = mask0 and 0xfffffff7.toInt()
        }
        4 -> {
          snoozeMinutes = nullableIntAdapter.fromJson(reader)
          mask0 = mask0 and 0xffffffef.toInt()
        }
        5 -> {
          newDueAt = nullableStringAdapter.fromJson(reader)
          mask0 = mask0 and 0xffffffdf.toInt()
        }
        -1 -> {
          // Unrecognized keys are skipped so they cannot abort parsing.
          reader.skipName()
          reader.skipValue()
        }
      }
    }
    reader.endObject()
    // 0xffffffc1 keeps only bit 0 and bits 6 and up set, so all of bits 1 to 5 were cleared. An
    // object with only uuid and due_at leaves mask0 at 0xffffffdf (0xffffffc1 plus bits 1 to 4)
    // and takes the reflective path.
    if (mask0 == 0xffffffc1.toInt()) {
      return FollowupSnoozeDto(
        uuid = uuid ?: throw Util.missingProperty("uuid", "uuid", reader),
        followupUuid = followupUuid,
        followupId = followupId,
        leadId = leadId,
        snoozeMinutes = snoozeMinutes,
        newDueAt = newDueAt,
      )
    } else {
      // The signature is the six property types plus the mask int and the marker, cached in
      // constructorRef after the first lookup.
      val localConstructor: Constructor<FollowupSnoozeDto> = this.constructorRef ?:
          FollowupSnoozeDto::class.java.getDeclaredConstructor(String::class.java, String::class.java,
          Long::class.javaObjectType, Long::class.javaObjectType, Int::class.javaObjectType,
          String::class.java, Int::class.javaPrimitiveType, Util.DEFAULT_CONSTRUCTOR_MARKER).also {
              this.constructorRef = it }
      // Bits still set in mask0 tell the constructor which properties take their declared null
      // defaults; null fills the marker slot.
      @Suppress("UNCHECKED_CAST")
      return localConstructor.newInstance(
          uuid ?: throw Util.missingProperty("uuid", "uuid", reader),
          followupUuid,
          followupId,
          leadId,
          snoozeMinutes,
          newDueAt,
          mask0,
          null,
      )
    }
  }

  public override fun toJson(writer: JsonWriter, `value`: FollowupSnoozeDto?) {
    if (`value` == null) {
      throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
    }
    // Optional fields are written as null values when unset; the writer's serializeNulls setting
    // decides whether they are emitted.
    writer.beginObject()
    writer.name("uuid")
    stringAdapter.toJson(writer, `value`.uuid)
    writer.name("followup_uuid")
    nullableStringAdapter.toJson(writer, `value`.followupUuid)
    writer.name("followup_id")
    nullableLongAdapter.toJson(writer, `value`.followupId)
    writer.name("lead_id")
    nullableLongAdapter.toJson(writer, `value`.leadId)
    writer.name("snooze_minutes")
    nullableIntAdapter.toJson(writer, `value`.snoozeMinutes)
    writer.name("due_at")
    nullableStringAdapter.toJson(writer, `value`.newDueAt)
    writer.endObject()
  }
}
