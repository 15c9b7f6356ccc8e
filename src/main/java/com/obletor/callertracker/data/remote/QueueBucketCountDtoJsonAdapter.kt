/*
 * Converts QueueBucketCountDto to and from JSON with Moshi, sharing one Int adapter between bucket
 * and count. fromJson clears a mask bit for each key it finds. With all three keys present it
 * calls the constructor directly; otherwise it calls a cached defaults-aware constructor so that
 * absent fields get their declared defaults.
 */
package com.obletor.callertracker.data.remote

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

internal class QueueBucketCountDtoJsonAdapter: JsonAdapter<QueueBucketCountDto> {
  private val options: JsonReader.Options = JsonReader.Options.of("bucket", "label", "count")

  private val intAdapter: JsonAdapter<Int>

  private val nullableStringAdapter: JsonAdapter<String?>

  @Volatile
  private var constructorRef: Constructor<QueueBucketCountDto>? = null

  public constructor(moshi: Moshi) {
    this.intAdapter = moshi.adapter<Int>(Int::class.java, emptySet(), "bucket")
    this.nullableStringAdapter = moshi.adapter<String?>(String::class.java, emptySet(), "label")
  }

  override fun fromJson(reader: JsonReader): QueueBucketCountDto {
    // The locals for bucket and count start at 0, so they are never null when passed on, even if
    // the key is absent.
    var bucket: Int? = 0
    var label: String? = null
    var count: Int? = 0
    var mask0 = -1
    reader.beginObject()
    while (reader.hasNext()) {
      when (reader.selectName(this.options)) {
        0 -> {
          // A key that is present but null is an error, not a request for the default of 0.
          bucket = this.intAdapter.fromJson(reader) ?: throw Util.unexpectedNull("bucket", "bucket",
              reader)
          mask0 = mask0 and 0xfffffffe.toInt()
        }
        1 -> {
          label = this.nullableStringAdapter.fromJson(reader)
          mask0 = mask0 and 0xfffffffd.toInt()
        }
        2 -> {
          count = this.intAdapter.fromJson(reader) ?: throw Util.unexpectedNull("count", "count",
              reader)
          mask0 = mask0 and 0xfffffffb.toInt()
        }
        -1 -> {
          // Unknown name, skip it.
          reader.skipName()
          reader.skipValue()
        }
      }
    }
    reader.endObject()
    // 0xfffffff8 means bits 0 to 2 were all cleared. Every key was therefore seen and bucket and
    // count received non-null values, so the !! checks hold.
    if (mask0 == 0xfffffff8.toInt()) {
      return QueueBucketCountDto(
        bucket = bucket!!,
        label = label,
        count = count!!
      )
    } else {
      @Suppress("UNCHECKED_CAST")
      val localConstructor = this.constructorRef ?:
          QueueBucketCountDto::class.java.getDeclaredConstructor(Int::class.javaPrimitiveType,
          String::class.java, Int::class.javaPrimitiveType, Int::class.javaPrimitiveType,
          Util.DEFAULT_CONSTRUCTOR_MARKER).also { this.constructorRef = it }
      // Example: {"bucket":2} leaves mask0 at 0xfffffffe, so label and count take their defaults
      // while the bucket value 2 is kept.
      return localConstructor.newInstance(
          bucket,
          label,
          count,
          mask0,
          null
      )
    }
  }

  override fun toJson(writer: JsonWriter, value: QueueBucketCountDto?) {
    if (value == null) {
      throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
    }
    writer.beginObject()
    writer.name("bucket")
    this.intAdapter.toJson(writer, value.bucket)
    writer.name("label")
    this.nullableStringAdapter.toJson(writer, value.label)
    writer.name("count")
    this.intAdapter.toJson(writer, value.count)
    writer.endObject()
  }

  /**
   * Capacity 41 is the length of GeneratedJsonAdapter(QueueBucketCountDto): 21 + 19 + 1.
   */
  override fun toString(): String = buildString(41) {
      append("GeneratedJsonAdapter(").append("QueueBucketCountDto").append(')') }
}
