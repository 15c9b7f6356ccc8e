/*
 * Converts TypedFieldDto to and from its JSON object with Moshi. One shared string adapter serves
 * key, label and type, and one list-of-string adapter serves choices and required_for. Reading
 * records in a bit mask which of the five properties appeared. Because every property has a
 * default, the mask decides between the plain constructor and the reflective defaults constructor,
 * which is cached in constructorRef. Writing emits all five properties in a fixed order.
 */
package com.obletor.callertracker.data.remote

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

class TypedFieldDtoJsonAdapter(
    moshi: Moshi,
) : JsonAdapter<TypedFieldDto>() {
    /**
     * The index order here drives the when branches and the mask bits in fromJson, so a reorder
     * must be matched there.
     */
    private val options: JsonReader.Options = JsonReader.Options.of("key", "label", "type", "choices",
        "required_for")

    private val nullableStringAdapter: JsonAdapter<String?> = moshi.adapter(String::class.java,
        emptySet(), "key")

    private val nullableListOfStringAdapter: JsonAdapter<List<String>?> =
        moshi.adapter(Types.newParameterizedType(List::class.java, String::class.java), emptySet(),
        "choices")

    /**
     * Volatile cache for the reflective constructor lookup. A race on the first lookup only stores
     * an equivalent constructor twice.
     */
    @Volatile
    private var constructorRef: Constructor<TypedFieldDto>? = null

    override fun toString(): String = buildString(35) {
            append("GeneratedJsonAdapter(").append("TypedFieldDto").append(')') }

    override fun fromJson(reader: JsonReader): TypedFieldDto {
        var key: String? = null
        var label: String? = null
        var type: String? = null
        var choices: List<String>? = null
        var requiredFor: List<String>? = null
        // Bit n is cleared when property n appears, even as JSON null, so an explicit null
        // replaces the default rather than falling back to it.
        var mask0 = -1
        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                -1 -> {
                    // Unknown name, skip it.
                    reader.skipName()
                    reader.skipValue()
                }
                0 -> {
                    key = nullableStringAdapter.fromJson(reader)
                    mask0 = mask0 and 0x00000001.inv()
                }
                1 -> {
                    label = nullableStringAdapter.fromJson(reader)
                    mask0 = mask0 and 0x00000002.inv()
                }
                2 -> {
                    type = nullableStringAdapter.fromJson(reader)
                    mask0 = mask0 and 0x00000004.inv()
                }
                3 -> {
                    choices = nullableListOfStringAdapter.fromJson(reader)
                    mask0 = mask0 and 0x00000008.inv()
                }
                4 -> {
                    requiredFor = nullableListOfStringAdapter.fromJson(reader)
                    mask0 = mask0 and 0x00000010.inv()
                }
            }
        }
        reader.endObject()
        // 0xFFFFFFE0 means bits 0 through 4 are all clear, so all five properties appeared.
        // Example: for {"key":"phone"} mask0 ends as 0xFFFFFFFE, and the defaults constructor
        // fills label, type, choices and requiredFor. Since every default in TypedFieldDto is
        // null, both paths build the same object for the same input.
        return if (mask0 == 0xFFFFFFE0.toInt()) {
            // All parameters with defaults are set, invoke the constructor directly
            TypedFieldDto(
                key = key,
                label = label,
                type = type,
                choices = choices,
                requiredFor = requiredFor
            )
        } else {
            // Reflectively invoke the synthetic defaults constructor
            @Suppress("UNCHECKED_CAST")
            val localConstructor: Constructor<TypedFieldDto> = this.constructorRef ?:
                    TypedFieldDto::class.java.getDeclaredConstructor(String::class.java,
                        String::class.java, String::class.java, List::class.java,
                        List::class.java, Int::class.javaPrimitiveType,
                        Util.DEFAULT_CONSTRUCTOR_MARKER).also { this.constructorRef = it }
            // Arguments follow the synthetic constructor: the five values, then mask0, then null
            // for the marker. The getDeclaredConstructor types above must change whenever
            // TypedFieldDto's constructor does, or the lookup throws NoSuchMethodException.
            localConstructor.newInstance(
                key,
                label,
                type,
                choices,
                requiredFor,
                mask0,
                null
            )
        }
    }

    /**
     * Writes all five properties under the same names fromJson reads. Null properties go out as
     * JSON null, and whether their names are kept depends on the writer's serializeNulls setting.
     */
    override fun toJson(writer: JsonWriter, value: TypedFieldDto?) {
        if (value == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("key")
        nullableStringAdapter.toJson(writer, value.key)
        writer.name("label")
        nullableStringAdapter.toJson(writer, value.label)
        writer.name("type")
        nullableStringAdapter.toJson(writer, value.type)
        writer.name("choices")
        nullableListOfStringAdapter.toJson(writer, value.choices)
        writer.name("required_for")
        nullableListOfStringAdapter.toJson(writer, value.requiredFor)
        writer.endObject()
    }
}
