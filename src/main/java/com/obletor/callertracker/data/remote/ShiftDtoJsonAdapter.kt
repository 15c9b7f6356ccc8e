/*
 * Converts ShiftDto to and from JSON with Moshi for the keys start, end and weekly_off. fromJson
 * reads each known key through a string or Int-list delegate and clears bit n of mask0 for key
 * index n. With all three keys present it calls the constructor directly. Otherwise it uses the
 * cached default-argument constructor, so missing keys keep their null defaults. toJson writes all
 * three keys in the same order.
 */
package com.obletor.callertracker.data.remote

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

class ShiftDtoJsonAdapter(
    moshi: Moshi
) : JsonAdapter<ShiftDto>() {
    public override fun toString(): String = "GeneratedJsonAdapter(ShiftDto)"

    private val options: JsonReader.Options = JsonReader.Options.of("start", "end", "weekly_off")

    private val nullableStringAdapter: JsonAdapter<String?> = moshi.adapter(String::class.java, emptySet(), "start")

    /**
     * The list element type is the boxed Integer, since a List<Int> holds boxed values.
     */
    private val nullableListOfIntAdapter: JsonAdapter<List<Int>?> =
            moshi.adapter(Types.newParameterizedType(List::class.java, Int::class.javaObjectType), emptySet(),
            "weeklyOff")

    @Volatile
    private var constructorRef: Constructor<ShiftDto>? = null

    public override fun fromJson(reader: JsonReader): ShiftDto {
        var start: String? = null
        var end: String? = null
        var weeklyOff: List<Int>? = null
        var mask0 = -1
        reader.beginObject()
        while (reader.hasNext()) {
          when (reader.selectName(this.options)) {
            0 -> {
                start = this.nullableStringAdapter.fromJson(reader)
                mask0 = mask0 and 0xfffffffe.toInt()
            }
            1 -> {
                end = this.nullableStringAdapter.fromJson(reader)
                mask0 = mask0 and 0xfffffffd.toInt()
            }
            2 -> {
                weeklyOff = this.nullableListOfIntAdapter.fromJson(reader)
                mask0 = mask0 and 0xfffffffb.toInt()
            }
            -1 -> {
                // Unknown name, skip
                reader.skipName()
                reader.skipValue()
            }
          }
        }
        reader.endObject()
        // 0xFFFFFFF8 has bits 0 to 2 clear, so it matches only when all three keys appeared. For
        // example, JSON with only start gives 0xfffffffe and takes the reflective path, where end
        // and weeklyOff default to null.
        if (mask0 == 0xFFFFFFF8.toInt()) {
            val result = ShiftDto(
                start = start,
                end = end,
                weeklyOff = weeklyOff,
            )
            return result}
        val localConstructor = this.constructorRef ?: ShiftDto::class.java.getDeclaredConstructor(String::class.java,
            String::class.java, List::class.java, Int::class.javaPrimitiveType, Util.DEFAULT_CONSTRUCTOR_MARKER)
        .also { this.constructorRef = it }
        // Arguments follow the lookup above: the three properties, then mask0, whose set bits
        // select defaults, then null for the marker.
        return localConstructor.newInstance(
        	start,
        	end,
        	weeklyOff,
        	mask0,
        	null
        )
    }

    public override fun toJson(writer: JsonWriter, value_: ShiftDto?) {
        if (value_ == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("start")
        this.nullableStringAdapter.toJson(writer, value_.start)
        writer.name("end")
        this.nullableStringAdapter.toJson(writer, value_.end)
        writer.name("weekly_off")
        this.nullableListOfIntAdapter.toJson(writer, value_.weeklyOff)
        writer.endObject()
    }
}
