/*
 * Converts DispositionDto to and from a JSON object with eight keys, which are matched by their
 * position in options. fromJson reads each key through a string, boolean or int adapter and clears
 * a bit in a mask for each key it sees. If all eight keys were seen, it calls the constructor
 * directly. Otherwise it calls the reflective default-argument constructor with the mask and
 * caches that constructor in constructorRef. toJson writes the eight keys in declaration order.
 */
package com.obletor.callertracker.data.remote

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor
import kotlin.collections.emptySet

class DispositionDtoJsonAdapter(
    moshi: Moshi
) : JsonAdapter<DispositionDto>() {
    /**
     * The index of each name here is what selectName returns, so the when branches in fromJson
     * depend on this order.
     */
    private val options: JsonReader.Options = JsonReader.Options.of("value", "code",
        "label", "requires_note", "requires_followup", "lead_status", "terminal",
        "sort_order")

    /**
     * This one adapter reads and writes value, code, label and lead_status.
     */
    private val nullableStringAdapter: JsonAdapter<String?> =
        moshi.adapter(String::class.java, emptySet(), "value")

    /**
     * The boxed Boolean type lets a JSON null be read, and the adapter serves requires_note,
     * requires_followup and terminal.
     */
    private val nullableBooleanAdapter: JsonAdapter<Boolean?> =
        moshi.adapter(Boolean::class.javaObjectType, emptySet(), "requiresNote")

    private val nullableIntAdapter: JsonAdapter<Int?> =
        moshi.adapter(Int::class.javaObjectType, emptySet(), "sortOrder")

    @Volatile
    private var constructorRef: Constructor<DispositionDto>? = null

    override fun toString(): String = buildString(36) {
        append("GeneratedJsonAdapter(").append("DispositionDto").append(')') }

    override fun fromJson(reader: JsonReader): DispositionDto? {
        var value: String? = null
        var code: String? = null
        var label: String? = null
        var requiresNote: Boolean? = null
        var requiresFollowup: Boolean? = null
        var leadStatus: String? = null
        var terminal: Boolean? = null
        var sortOrder: Int? = null
        // Bit n is cleared when options index n is read. Every property defaults to null, so an
        // absent key and an explicit JSON null both end up as null.
        var mask0 = -1
        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                0 -> {
                    value = nullableStringAdapter.fromJson(reader)
                    mask0 = mask0 and 0xfffffffe.toInt()
                }
                1 -> {
                    code = nullableStringAdapter.fromJson(reader)
                    mask0 = mask0 and 0xfffffffd.toInt()
                }
                2 -> {
                    label = nullableStringAdapter.fromJson(reader)
                    mask0 = mask0 and 0xfffffffb.toInt()
                }
                3 -> {
                    requiresNote = nullableBooleanAdapter.fromJson(reader)
                    mask0 = mask0 and 0xfffffff7.toInt()
                }
                4 -> {
                    requiresFollowup = nullableBooleanAdapter.fromJson(reader)
                    mask0 = mask0 and 0xffffffef.toInt()
                }
                5 -> {
                    leadStatus = nullableStringAdapter.fromJson(reader)
                    mask0 = mask0 and 0xffffffdf.toInt()
                }
                6 -> {
                    terminal = nullableBooleanAdapter.fromJson(reader)
                    mask0 = mask0 and 0xffffffbf.toInt()
                }
                7 -> {
                    sortOrder = nullableIntAdapter.fromJson(reader)
                    mask0 = mask0 and 0xffffff7f.toInt()
                }
                -1 -> {
                    // Unknown keys are skipped by both name and value, because selectName does not
                    // read past a name it cannot match.
                    reader.skipName()
                    reader.skipValue()
                }
            }
        }
        reader.endObject()
        // 0xffffff00 means all eight low bits are clear. For {"code":"X","label":"Y"}, only bits 1
        // and 2 are cleared, giving 0xfffffff9, so the reflective path runs and the other six
        // properties take their null defaults.
        if (mask0 == 0xffffff00.toInt()) {
            return DispositionDto(
                value = value,
                code = code,
                label = label,
                requiresNote = requiresNote,
                requiresFollowup = requiresFollowup,
                leadStatus = leadStatus,
                terminal = terminal,
                sortOrder = sortOrder
            )
        } else {
            // The Boolean and Int parameters are looked up as boxed types to match the nullable
            // properties, while the mask parameter is a primitive int followed by the marker type.
            val localConstructor: Constructor<DispositionDto> = this.constructorRef ?:
                DispositionDto::class.java.getDeclaredConstructor(String::class.java,
                String::class.java, String::class.java, Boolean::class.javaObjectType,
                Boolean::class.javaObjectType, String::class.java, Boolean::class.javaObjectType,
                Int::class.javaObjectType, Int::class.javaPrimitiveType, Util.DEFAULT_CONSTRUCTOR_MARKER)
                    .also { this.constructorRef = it }
            // The final null fills the default-constructor marker argument.
            return localConstructor.newInstance(value, code, label, requiresNote,
                requiresFollowup, leadStatus, terminal, sortOrder, mask0, null)
        }
    }

    override fun toJson(writer: JsonWriter, value: DispositionDto?) {
        // A null DispositionDto is rejected with an exception instead of being written as JSON
        // null.
        if (value == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        // Null properties are still named here, and the writer's serializeNulls setting decides
        // whether they appear in the output.
        writer.beginObject()
        writer.name("value")
        nullableStringAdapter.toJson(writer, value.value)
        writer.name("code")
        nullableStringAdapter.toJson(writer, value.code)
        writer.name("label")
        nullableStringAdapter.toJson(writer, value.label)
        writer.name("requires_note")
        nullableBooleanAdapter.toJson(writer, value.requiresNote)
        writer.name("requires_followup")
        nullableBooleanAdapter.toJson(writer, value.requiresFollowup)
        writer.name("lead_status")
        nullableStringAdapter.toJson(writer, value.leadStatus)
        writer.name("terminal")
        nullableBooleanAdapter.toJson(writer, value.terminal)
        writer.name("sort_order")
        nullableIntAdapter.toJson(writer, value.sortOrder)
        writer.endObject()
    }
}
