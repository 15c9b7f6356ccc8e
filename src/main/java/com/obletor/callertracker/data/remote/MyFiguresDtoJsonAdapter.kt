/*
 * Converts MyFiguresDto to and from JSON, handing each value to a Moshi sub-adapter for its type.
 * fromJson reads keys in any order and notes in a bit mask which ones appeared. When all four
 * appeared it calls the primary constructor; otherwise it uses a cached reflective constructor
 * that fills defaults from the mask. toJson writes the four keys in a fixed order.
 */
package com.obletor.callertracker.data.remote

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

internal class MyFiguresDtoJsonAdapter(
    moshi: Moshi,
) : JsonAdapter<MyFiguresDto>() {
    /**
     * The index of each name here is what selectName returns, so this order must match when
     * branches 0 to 3 in fromJson.
     */
    private val options: JsonReader.Options = JsonReader.Options.of("today", "month", "as_of", "arena")

    private val nullableFigurePeriodDtoAdapter: JsonAdapter<FigurePeriodDto?> =
        moshi.adapter(FigurePeriodDto::class.java, emptySet(), "today")
    private val nullableStringAdapter: JsonAdapter<String?> =
        moshi.adapter(String::class.java, emptySet(), "asOf")
    private val nullableArenaDtoAdapter: JsonAdapter<ArenaDto?> =
        moshi.adapter(ArenaDto::class.java, emptySet(), "arena")

    /**
     * Looked up only on the first object with a missing key; volatile so other threads see the
     * cached value, and a race merely repeats the lookup.
     */
    @Volatile private var constructorRef: Constructor<MyFiguresDto>? = null

    override fun toString(): String = "GeneratedJsonAdapter(MyFiguresDto)"

    override fun fromJson(reader: JsonReader): MyFiguresDto {
        var today: FigurePeriodDto? = null
        var month: FigurePeriodDto? = null
        var asOf: String? = null
        var arena: ArenaDto? = null
        // Bits still set in mask0 mark properties absent from the JSON; the
        // synthetic constructor fills their defaults.
        var mask0 = -1

        reader.beginObject()
        while (reader.hasNext()) {
            // Unknown keys give -1 and are skipped together with their values, so extra fields in
            // the response don't fail parsing.
            when (reader.selectName(options)) {
                -1 -> { reader.skipName(); reader.skipValue() }
                // Bit n is cleared for option index n, and an explicit JSON null still clears it,
                // so it counts as present.
                0 -> { today = nullableFigurePeriodDtoAdapter.fromJson(reader); mask0 = mask0 and 0xFFFFFFFE.toInt() }
                1 -> { month = nullableFigurePeriodDtoAdapter.fromJson(reader); mask0 = mask0 and 0xFFFFFFFD.toInt() }
                2 -> { asOf = nullableStringAdapter.fromJson(reader); mask0 = mask0 and 0xFFFFFFFB.toInt() }
                3 -> { arena = nullableArenaDtoAdapter.fromJson(reader); mask0 = mask0 and 0xFFFFFFF7.toInt() }
            }
        }
        reader.endObject()

        // With only today and as_of in the JSON, bits 0 and 2 are cleared, mask0 is 0xFFFFFFFA,
        // and month and arena take the reflective path's defaults.
        if (mask0 == 0xFFFFFFF0.toInt()) {
            return MyFiguresDto(today = today, month = month, asOf = asOf, arena = arena)
        }

        val localConstructor = constructorRef ?: MyFiguresDto::class.java.getDeclaredConstructor(
            FigurePeriodDto::class.java,
            FigurePeriodDto::class.java,
            String::class.java,
            ArenaDto::class.java,
            Int::class.javaPrimitiveType,
            Util.DEFAULT_CONSTRUCTOR_MARKER,
        ).also { constructorRef = it }
        // The trailing null fills the marker parameter, which only keeps this constructor's
        // signature distinct.
        return localConstructor.newInstance(today, month, asOf, arena, mask0, null)
    }

    override fun toJson(writer: JsonWriter, value_: MyFiguresDto?) {
        if (value_ == null) throw NullPointerException(
            "value_ was null! Wrap in .nullSafe() to write nullable values.",
        )
        writer.beginObject()
        writer.name("today"); nullableFigurePeriodDtoAdapter.toJson(writer, value_.today)
        writer.name("month"); nullableFigurePeriodDtoAdapter.toJson(writer, value_.month)
        writer.name("as_of"); nullableStringAdapter.toJson(writer, value_.asOf)
        writer.name("arena"); nullableArenaDtoAdapter.toJson(writer, value_.arena)
        writer.endObject()
    }
}
