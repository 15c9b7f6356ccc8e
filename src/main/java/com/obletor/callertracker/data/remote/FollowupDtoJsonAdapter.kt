/*
 * Converts JSON objects with snake_case keys to FollowupDto and back using Moshi. fromJson reads
 * keys in any order and records in a bit mask which optional keys appeared. It then calls either
 * the plain constructor or a cached reflective one that lets FollowupDto fill absent parameters
 * from their defaults. toJson writes all twelve keys in a fixed order, and both directions share
 * the delegate adapters built once in the constructor.
 */
package com.obletor.callertracker.data.remote

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

@Suppress("WRONG_MODIFIER_TARGET", "UNCHECKED_CAST", "UNUSED_ANONYMOUS_PARAMETER", "USELESS_CAST")
public class FollowupDtoJsonAdapter(
    moshi: Moshi,
  ) : JsonAdapter<FollowupDto>() {
  /**
   * Lazily cached default-aware constructor; volatile so a value stored by one thread is seen by
   * others, and a race only repeats the reflective lookup.
   */
  @Volatile
  private var constructorRef: Constructor<FollowupDto>? = null
  /**
   * The position of each key here is the index selectName returns, which the when branches and the
   * mask bit numbers rely on, so reordering means changing all three together.
   */
  private val options: JsonReader.Options = JsonReader.Options.of("uuid", "id", "lead_id", "agent_id", "attempt_uuid", "due_at", "note", "status", "reminded_at", "completed_at", "created_at", "updated_at")
  private val nullableStringAdapter: JsonAdapter<String?> = moshi.adapter<String?>(String::class.java, emptySet(), "uuid")
  private val nullableLongAdapter: JsonAdapter<Long?> = moshi.adapter<Long?>(Long::class.javaObjectType, emptySet(), "id")
  private val longAdapter: JsonAdapter<Long> = moshi.adapter<Long>(Long::class.java, emptySet(), "leadId")
  private val stringAdapter: JsonAdapter<String> = moshi.adapter<String>(String::class.java, emptySet(), "dueAt")
  public override fun toString(): String = buildString(33) {
      append("GeneratedJsonAdapter(").append("FollowupDto").append(')')
  }

  public override fun fromJson(reader: JsonReader): FollowupDto {
    var uuid: String? = null
    var id: Long? = null
    var leadId: Long? = 0L
    var agentId: Long? = null
    var attemptUuid: String? = null
    var dueAt: String? = null
    var note: String? = null
    var status: String? = null
    var remindedAt: String? = null
    var completedAt: String? = null
    var createdAt: String? = null
    var updatedAt: String? = null
    // Bit i stands for option i; all bits start set and a bit is cleared when its key is read, so
    // bits still set mark parameters left to their defaults.
    var mask0 = -1
    reader.beginObject()
    while (reader.hasNext()) {
      when (reader.selectName(options)) {
        0 -> {
          uuid = nullableStringAdapter.fromJson(reader)
          mask0 = mask0 and 0xfffffffe.toInt()
        }
        1 -> {
          id = nullableLongAdapter.fromJson(reader)
          mask0 = mask0 and 0xfffffffd.toInt()
        }
        2 -> {
          // A lead_id that is present but null fails here; an absent one just leaves bit 2 set.
          leadId = longAdapter.fromJson(reader) ?: throw Util.unexpectedNull("leadId", "lead_id", reader)
          mask0 = mask0 and 0xfffffffb.toInt()
        }
        3 -> {
          agentId = nullableLongAdapter.fromJson(reader)
          mask0 = mask0 and 0xfffffff7.toInt()
        }
        4 -> {
          attemptUuid = nullableStringAdapter.fromJson(reader)
          mask0 = mask0 and 0xffffffef.toInt()
        }
        // due_at clears no bit because it has no default; if it is absent, missingProperty reports
        // it after the loop.
        5 -> dueAt = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("dueAt", "due_at", reader)
        6 -> {
          note = nullableStringAdapter.fromJson(reader)
          mask0 = mask0 and 0xffffffbf.toInt()
        }
        7 -> {
          status = nullableStringAdapter.fromJson(reader)
          mask0 = mask0 and 0xffffff7f.toInt()
        }
        8 -> {
          remindedAt = nullableStringAdapter.fromJson(reader)
          mask0 = mask0 and 0xfffffeff.toInt()
        }
        9 -> {
          completedAt = nullableStringAdapter.fromJson(reader)
          mask0 = mask0 and 0xfffffdff.toInt()
        }
        10 -> {
          createdAt = nullableStringAdapter.fromJson(reader)
          mask0 = mask0 and 0xfffffbff.toInt()
        }
        11 -> {
          updatedAt = nullableStringAdapter.fromJson(reader)
          mask0 = mask0 and 0xfffff7ff.toInt()
        }
        -1 -> {
          // Unknown keys are consumed and ignored so extra fields do not stop parsing.
          reader.skipName()
          reader.skipValue()
        }
      }
    }
    reader.endObject()
    // 0xfffff020 leaves only bit 5 (due_at, never cleared) and the unused high bits set, meaning
    // every defaulted key was read. For example, a payload without note keeps bit 6 set, giving
    // 0xfffff060 and the reflective path.
    if (mask0 == 0xfffff020.toInt()) {
      return FollowupDto(
        uuid = uuid,
        id = id,
        leadId = leadId!!,
        agentId = agentId,
        attemptUuid = attemptUuid,
        dueAt = dueAt ?: throw Util.missingProperty("dueAt", "due_at", reader),
        note = note,
        status = status,
        remindedAt = remindedAt,
        completedAt = completedAt,
        createdAt = createdAt,
        updatedAt = updatedAt,
      )
    } else {
      // Synthetic constructor taking the twelve values plus the mask int and a marker; the listed
      // types must match FollowupDto's parameters exactly, including primitive long for leadId.
      val localConstructor: Constructor<FollowupDto> = this.constructorRef ?:
          FollowupDto::class.java.getDeclaredConstructor(String::class.java, Long::class.javaObjectType,
          Long::class.javaPrimitiveType, Long::class.javaObjectType, String::class.java,
          String::class.java, String::class.java, String::class.java, String::class.java,
          String::class.java, String::class.java, String::class.java, Int::class.javaPrimitiveType,
          Util.DEFAULT_CONSTRUCTOR_MARKER).also { this.constructorRef = it }
      // Parameters whose bit is still set in mask0 get their defaults, so the placeholder values
      // passed for them are ignored; the trailing null fills the marker slot.
      @Suppress("UNCHECKED_CAST")
      return localConstructor.newInstance(
          uuid,
          id,
          leadId,
          agentId,
          attemptUuid,
          dueAt ?: throw Util.missingProperty("dueAt", "due_at", reader),
          note,
          status,
          remindedAt,
          completedAt,
          createdAt,
          updatedAt,
          mask0,
          null,
      )
    }
  }

  public override fun toJson(writer: JsonWriter, `value`: FollowupDto?) {
    if (`value` == null) {
      throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
    }
    // Every key is written even when its value is null; the writer's serializeNulls setting
    // decides whether null entries appear in the output.
    writer.beginObject()
    writer.name("uuid")
    nullableStringAdapter.toJson(writer, `value`.uuid)
    writer.name("id")
    nullableLongAdapter.toJson(writer, `value`.id)
    writer.name("lead_id")
    longAdapter.toJson(writer, `value`.leadId)
    writer.name("agent_id")
    nullableLongAdapter.toJson(writer, `value`.agentId)
    writer.name("attempt_uuid")
    nullableStringAdapter.toJson(writer, `value`.attemptUuid)
    writer.name("due_at")
    stringAdapter.toJson(writer, `value`.dueAt)
    writer.name("note")
    nullableStringAdapter.toJson(writer, `value`.note)
    writer.name("status")
    nullableStringAdapter.toJson(writer, `value`.status)
    writer.name("reminded_at")
    nullableStringAdapter.toJson(writer, `value`.remindedAt)
    writer.name("completed_at")
    nullableStringAdapter.toJson(writer, `value`.completedAt)
    writer.name("created_at")
    nullableStringAdapter.toJson(writer, `value`.createdAt)
    writer.name("updated_at")
    nullableStringAdapter.toJson(writer, `value`.updatedAt)
    writer.endObject()
  }
}
