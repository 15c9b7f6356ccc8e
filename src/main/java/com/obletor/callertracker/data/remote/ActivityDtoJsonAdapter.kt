/*
 * Converts ActivityDto to and from JSON. fromJson reads the eight serialized fields in any order
 * and records in a bit mask which defaulted fields were absent. It then builds the object with the
 * plain constructor, or, when any of those fields is missing, with the Kotlin synthetic defaults
 * constructor, which it finds by reflection and caches. toJson writes the same eight fields in a
 * fixed order. type and meta are never read or written, so on read they always take their defaults
 * "" and null.
 */
package com.obletor.callertracker.data.remote

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor
import kotlin.collections.emptySet

internal class ActivityDtoJsonAdapter(
  moshi: Moshi,
) : JsonAdapter<ActivityDto>() {
  /**
   * The order of these names fixes the indexes that selectName returns, and the when branches in
   * fromJson match those indexes, so reordering one without the other sends fields to the wrong
   * variables.
   */
  private val options: JsonReader.Options = JsonReader.Options.of("uuid",
      "lead_id",
      "occurred_at",
      "channel",
      "direction",
      "body",
      "template",
      "outcome")

  /**
   * Shared by uuid and occurred_at; it is non-null, so fromJson checks for a JSON null itself.
   */
  private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java, emptySet(),
      "uuid")

  private val nullableLongAdapter: JsonAdapter<Long?> = moshi.adapter(Long::class.javaObjectType,
      emptySet(), "leadId")

  /**
   * Used for all five nullable string fields: channel, direction, body, template and outcome.
   */
  private val nullableStringAdapter: JsonAdapter<String?> = moshi.adapter(String::class.java,
      emptySet(), "channel")

  /**
   * Reflected defaults constructor, looked up the first time it is needed; concurrent first calls
   * may each look it up and store it.
   */
  @Volatile
  private var constructorRef: Constructor<ActivityDto>? = null

  override fun toString(): String = buildString(33) {
      append("GeneratedJsonAdapter(").append("ActivityDto").append(')')
  }

  override fun fromJson(reader: JsonReader): ActivityDto {
      var uuid: String? = null
      var leadId: Long? = null
      var occurredAt: String? = null
      var channel: String? = null
      var direction: String? = null
      var body: String? = null
      var template: String? = null
      var outcome: String? = null
      // Bit i stands for constructor parameter i (uuid 0, type 1, lead_id 2, occurred_at 3, meta
      // 4, channel 5 through outcome 9), and a set bit asks for that parameter's default. Reading
      // a field clears its bit even when the value is JSON null, so an explicit null stays null
      // instead of being defaulted.
      var mask0 = -1
      reader.beginObject()
      while (reader.hasNext()) {
        when (reader.selectName(options)) {
          0 -> {
            uuid = stringAdapter.fromJson(reader)
            // This rejects an explicit null; an absent key is caught after the loop by
            // missingProperty.
            if (uuid == null) {
              throw Util.unexpectedNull("uuid", "uuid", reader)
            }
          }
          1 -> {
            leadId = nullableLongAdapter.fromJson(reader)
            // Clears bit 2, the position of leadId in the constructor.
            mask0 = mask0 and 0xfffffffb.toInt()
          }
          2 -> {
            occurredAt = stringAdapter.fromJson(reader)
            if (occurredAt == null) {
              throw Util.unexpectedNull("occurredAt", "occurred_at", reader)
            }
          }
          3 -> {
            channel = nullableStringAdapter.fromJson(reader)
            mask0 = mask0 and 0xffffffdf.toInt()
          }
          4 -> {
            direction = nullableStringAdapter.fromJson(reader)
            mask0 = mask0 and 0xffffffbf.toInt()
          }
          5 -> {
            body = nullableStringAdapter.fromJson(reader)
            mask0 = mask0 and 0xffffff7f.toInt()
          }
          6 -> {
            template = nullableStringAdapter.fromJson(reader)
            mask0 = mask0 and 0xfffffeff.toInt()
          }
          7 -> {
            outcome = nullableStringAdapter.fromJson(reader)
            mask0 = mask0 and 0xfffffdff.toInt()
          }
          -1 -> {
            // Unknown name, skip.
            reader.skipName()
            reader.skipValue()
          }
        }
      }
      reader.endObject()
      // 0xfffffc1b has bits 2 and 5 through 9 cleared, so it matches only when all six defaulted
      // serialized fields were seen; bits 1 and 4 (type, meta) always stay set. Example: JSON
      // without "direction" leaves bit 6 set, the mask differs, and the reflective path runs.
      if (mask0 == 0xfffffc1b.toInt()) {
        // All serialized properties with defaults are present, invoke the constructor directly
        return ActivityDto(
          uuid = uuid ?: throw Util.missingProperty("uuid", "uuid", reader),
          leadId = leadId,
          occurredAt = occurredAt ?: throw Util.missingProperty("occurredAt", "occurred_at", reader),
          channel = channel,
          direction = direction,
          body = body,
          template = template,
          outcome = outcome
        )
      }
      // Reflectively invoke the synthetic defaults constructor
      @Suppress("UNCHECKED_CAST")
      val localConstructor: Constructor<ActivityDto> = this.constructorRef ?:
          ActivityDto::class.java.getDeclaredConstructor(String::class.java, String::class.java,
          Long::class.javaObjectType, String::class.java, Map::class.java, String::class.java,
          String::class.java, String::class.java, String::class.java, String::class.java,
          Int::class.javaPrimitiveType, Util.DEFAULT_CONSTRUCTOR_MARKER).also {
          this.constructorRef = it
      }
      // Passes null for type and meta, then the mask. The constructor evaluates the default of
      // every parameter whose bit is set, so a missing direction becomes "outgoing", and a missing
      // channel, body or template is computed from type "" and meta null. The final null fills the
      // marker parameter.
      return localConstructor.newInstance(
          uuid ?: throw Util.missingProperty("uuid", "uuid", reader),
          null,
          leadId,
          occurredAt ?: throw Util.missingProperty("occurredAt", "occurred_at", reader),
          null,
          channel,
          direction,
          body,
          template,
          outcome,
          mask0,
          null
      )
  }

  /**
   * A null value is refused here; callers that need to write null wrap the adapter in nullSafe.
   */
  override fun toJson(writer: JsonWriter, `value`: ActivityDto?) {
      if (`value` == null) {
        throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
      }
      // Writes all eight names; whether null values appear in the output depends on the writer's
      // serializeNulls setting.
      writer.beginObject()
      writer.name("uuid")
      stringAdapter.toJson(writer, `value`.uuid)
      writer.name("lead_id")
      nullableLongAdapter.toJson(writer, `value`.leadId)
      writer.name("occurred_at")
      stringAdapter.toJson(writer, `value`.occurredAt)
      writer.name("channel")
      nullableStringAdapter.toJson(writer, `value`.channel)
      writer.name("direction")
      nullableStringAdapter.toJson(writer, `value`.direction)
      writer.name("body")
      nullableStringAdapter.toJson(writer, `value`.body)
      writer.name("template")
      nullableStringAdapter.toJson(writer, `value`.template)
      writer.name("outcome")
      nullableStringAdapter.toJson(writer, `value`.outcome)
      writer.endObject()
  }
}
