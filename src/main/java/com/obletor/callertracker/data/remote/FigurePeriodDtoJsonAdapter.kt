/*
 * Converts FigurePeriodDto to and from a JSON object with five integer keys, all handled by one
 * shared Int adapter. fromJson clears one mask bit for each key it reads. A complete object goes
 * to the plain constructor, and any missing key sends it through the cached defaults constructor,
 * so that field gets its declared 0. toJson writes all five keys in the order of options.
 */
package com.obletor.callertracker.data.remote

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

public class FigurePeriodDtoJsonAdapter(
  moshi: Moshi,
) : JsonAdapter<FigurePeriodDto>() {
  /**
   * Positions 0 to 4 here must match the when branches and mask bits in fromJson.
   */
  private val options: JsonReader.Options =
      JsonReader.Options.of("visits_planned", "visits_done", "dealers", "orders", "units")

  /**
   * One adapter is shared by all five fields.
   */
  private val intAdapter: JsonAdapter<Int> = moshi.adapter(Int::class.java, emptySet(),
      "visitsPlanned")

  @Volatile
  private var constructorRef: Constructor<FigurePeriodDto>? = null

  override fun toString(): String = buildString(37) {
      append("GeneratedJsonAdapter(").append("FigurePeriodDto").append(')')
    }

  override fun fromJson(reader: JsonReader): FigurePeriodDto {
    var visitsPlanned: Int? = 0
    var visitsDone: Int? = 0
    var dealers: Int? = 0
    var orders: Int? = 0
    var units: Int? = 0
    // Bits 0 to 4 track visits_planned, visits_done, dealers, orders and units, in that order. If
    // only visits_planned and units arrive, bits 0 and 4 clear, leaving 0xffffffee.
    var mask0 = -1
    reader.beginObject()
    // A repeated key overwrites the earlier value, and its bit is already clear.
    while (reader.hasNext()) {
      when (reader.selectName(options)) {
        0 -> {     
          // A JSON null for any of the counts throws rather than falling back to 0.
          visitsPlanned = intAdapter.fromJson(reader) ?: throw Util.unexpectedNull("visitsPlanned",
              "visits_planned", reader)
          mask0 = mask0 and 0xfffffffe.toInt()
        }
        1 -> {
          visitsDone = intAdapter.fromJson(reader) ?: throw Util.unexpectedNull("visitsDone",
              "visits_done", reader)
          mask0 = mask0 and 0xfffffffd.toInt()
        }
        2 -> {
          dealers = intAdapter.fromJson(reader) ?: throw Util.unexpectedNull("dealers", "dealers",
              reader)
          mask0 = mask0 and 0xfffffffb.toInt()
        }
        3 -> {
          orders = intAdapter.fromJson(reader) ?: throw Util.unexpectedNull("orders", "orders",
              reader)
          mask0 = mask0 and 0xfffffff7.toInt()
        }
        4 -> {
          units = intAdapter.fromJson(reader) ?: throw Util.unexpectedNull("units", "units", reader)
          mask0 = mask0 and 0xffffffef.toInt()
        }
        -1 -> {
          // Keys other than the five are skipped.
          reader.skipName()
          reader.skipValue()
        }
      }
    }
    reader.endObject()
    // 0xffffffe0 has exactly the low five bits cleared, which means every key was present.
    return if (mask0 == 0xffffffe0.toInt()) {
      FigurePeriodDto(
        visitsPlanned = visitsPlanned!!,
        visitsDone = visitsDone!!,
        dealers = dealers!!,
        orders = orders!!,
        units = units!!
      )
    } else {
      // The constructor is looked up on the first incomplete object and reused afterwards. Its
      // parameters are the five Int fields, then the Int mask, then the marker.
      val localConstructor: Constructor<FigurePeriodDto> = this.constructorRef ?:
          FigurePeriodDto::class.java.getDeclaredConstructor(Int::class.javaPrimitiveType,
          Int::class.javaPrimitiveType, Int::class.javaPrimitiveType, Int::class.javaPrimitiveType,
          Int::class.javaPrimitiveType, Int::class.javaPrimitiveType,
          Util.DEFAULT_CONSTRUCTOR_MARKER).also { this.constructorRef = it }
      localConstructor.newInstance(
        visitsPlanned,
        visitsDone,
        dealers,
        orders,
        units,
        mask0,
        null
      )
    }
  }

  override fun toJson(writer: JsonWriter, value_: FigurePeriodDto?) {
    // Nullable values must be wrapped with nullSafe(), so a null here throws.
    if (value_ == null) {
      throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
    }
    writer.beginObject()
    writer.name("visits_planned")
    intAdapter.toJson(writer, value_.visitsPlanned)
    writer.name("visits_done")
    intAdapter.toJson(writer, value_.visitsDone)
    writer.name("dealers")
    intAdapter.toJson(writer, value_.dealers)
    writer.name("orders")
    intAdapter.toJson(writer, value_.orders)
    writer.name("units")
    intAdapter.toJson(writer, value_.units)
    writer.endObject()
  }
}
