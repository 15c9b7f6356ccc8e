/*
 * Reads and writes CalendarDto as a JSON object keyed tz, shift and holidays, passing each value
 * to a nullable adapter taken from the supplied Moshi instance. fromJson walks the object once,
 * skips unknown keys and records in a bit mask which known keys appeared. When all three appear it
 * calls the primary constructor; otherwise it calls the default-argument constructor through
 * reflection, so absent fields take their declared defaults. toJson always writes all three keys
 * in a fixed order and throws on a null value.
 */
package com.obletor.callertracker.data.remote

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

class CalendarDtoJsonAdapter(
    moshi: Moshi,
) : JsonAdapter<CalendarDto>() {
    /**
     * The index order here fixes the selectName results 0, 1 and 2 that fromJson switches on.
     */
    private val options: JsonReader.Options = JsonReader.Options.of("tz", "shift", "holidays")

    private val nullableStringAdapter: JsonAdapter<String?> = moshi.adapter(String::class.java, emptySet(),
            "tz")

    private val nullableShiftDtoAdapter: JsonAdapter<ShiftDto?> = moshi.adapter(ShiftDto::class.java,
            emptySet(), "shift")

    private val nullableListOfStringAdapter: JsonAdapter<List<String>?> =
            moshi.adapter(Types.newParameterizedType(List::class.java, String::class.java), emptySet(),
            "holidays")

    /**
     * Filled on first use; concurrent first calls may each do the lookup and store an equivalent
     * constructor, and volatile makes the stored value visible to other threads.
     */
    @Volatile
    private var constructorRef: Constructor<CalendarDto>? = null

    override fun fromJson(reader: JsonReader): CalendarDto? {
        var tz: String? = null
        var shift: ShiftDto? = null
        var holidays: List<String>? = null
        // Starts with every bit set; bits 0, 1 and 2 are cleared when tz, shift and holidays are
        // read, so a bit still set marks a field that takes its default.
        var mask = -1
        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                -1 -> {
                    reader.skipName()
                    reader.skipValue()
                }
                0 -> {
                    tz = nullableStringAdapter.fromJson(reader)
                    mask = mask and 0xfffffffe.toInt()
                }
                1 -> {
                    shift = nullableShiftDtoAdapter.fromJson(reader)
                    mask = mask and 0xfffffffd.toInt()
                }
                2 -> {
                    holidays = nullableListOfStringAdapter.fromJson(reader)
                    mask = mask and 0xfffffffb.toInt()
                }
            }
        }
        reader.endObject()
        // This is -1 with the low three bits cleared, meaning every key was present; for example,
        // a body with only tz leaves 0xfffffffe and takes the reflective path.
        if (mask == 0xfffffff8.toInt()) {
            return CalendarDto(
                tz,
                shift,
                holidays
            )
        }
        val localConstructor: Constructor<CalendarDto> = this.constructorRef ?:
        CalendarDto::class.java.getDeclaredConstructor(String::class.java, ShiftDto::class.java,
                List::class.java, Int::class.javaPrimitiveType, Util.DEFAULT_CONSTRUCTOR_MARKER).also {
            this.constructorRef = it }
        // The trailing null fills the constructor's marker parameter.
        return localConstructor.newInstance(
            tz,
            shift,
            holidays,
            mask,
            null
        )
    }

    override fun toJson(writer: JsonWriter, value_: CalendarDto?) {
        if (value_ == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("tz")
        nullableStringAdapter.toJson(writer, value_.tz)
        writer.name("shift")
        nullableShiftDtoAdapter.toJson(writer, value_.shift)
        writer.name("holidays")
        nullableListOfStringAdapter.toJson(writer, value_.holidays)
        writer.endObject()
    }

    override fun toString(): String = buildString(33) {
            append("GeneratedJsonAdapter(").append("CalendarDto").append(')') }
}
