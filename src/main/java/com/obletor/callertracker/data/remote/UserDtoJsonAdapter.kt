/*
 * Reads and writes UserDto as a JSON object with snake_case keys. fromJson matches each key
 * against a fixed option list, decodes its value with a delegate adapter shared per type, and
 * records in a bit mask which defaulted properties were seen. When all of them were seen it calls
 * the primary constructor; otherwise it reflectively calls the defaults-aware constructor with the
 * mask and caches that constructor. toJson writes all eleven properties in a fixed order.
 */
package com.obletor.callertracker.data.remote

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

@Suppress("LocalVariableName")
class UserDtoJsonAdapter(moshi: Moshi) : JsonAdapter<UserDto>() {
    /**
     * Order matters: selectName returns the index in this list, and the when branches in fromJson
     * map index 0 to id through 10 to talk_target_min.
     */
    private val options: JsonReader.Options = JsonReader.Options.of(
        "id", "name", "username", "role", "daily_target",
        "max_open_leads", "languages", "shift_start", "shift_end",
        "number_policy", "talk_target_min",
    )

    /**
     * id is decoded as a primitive long; fromJson rejects a null result.
     */
    private val longAdapter: JsonAdapter<Long> =
        moshi.adapter(Long::class.javaPrimitiveType!!, emptySet(), "id")

    /**
     * Shared by all five string properties, not only name.
     */
    private val nullableStringAdapter: JsonAdapter<String?> =
        moshi.adapter(String::class.java, emptySet(), "name")

    /**
     * Shared by daily_target, max_open_leads and talk_target_min, and boxed so that a JSON null
     * comes back as null.
     */
    private val nullableIntAdapter: JsonAdapter<Int?> =
        moshi.adapter(Int::class.javaObjectType, emptySet(), "dailyTarget")

    private val nullableListOfStringAdapter: JsonAdapter<List<String>?> =
        moshi.adapter(Types.newParameterizedType(List::class.java, String::class.java), emptySet(), "languages")

    /**
     * Holds the defaults-aware constructor once it is first needed; volatile so other threads see
     * the cached value, and a race only repeats the lookup.
     */
    @Volatile
    private var constructorRef: Constructor<UserDto>? = null

    override fun toString(): String = "GeneratedJsonAdapter(UserDto)"

    override fun fromJson(reader: JsonReader): UserDto? {
        reader.beginObject()
        // Bits still set mark optional properties absent from the JSON, so their defaults apply
        var mask0 = -1
        var idVal: Long? = null
        var nameVal: String? = null
        var usernameVal: String? = null
        var roleVal: String? = null
        var dailyTargetVal: Int? = null
        var maxOpenLeadsVal: Int? = null
        var languagesVal: List<String>? = null
        var shiftStartVal: String? = null
        var shiftEndVal: String? = null
        var numberPolicyVal: String? = null
        var talkTargetMinVal: Int? = null
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                // An absent id is only caught after the loop, but an explicit null for it throws
                // at once.
                0 -> idVal = longAdapter.fromJson(reader)
                    ?: throw Util.unexpectedNull("id", "id", reader)
                // name and username clear no bit because they have no default, so an absent key
                // and a null value both yield null.
                1 -> nameVal = nullableStringAdapter.fromJson(reader)
                2 -> usernameVal = nullableStringAdapter.fromJson(reader)
                // Bits 3 through 10 track role through talk_target_min, matching their parameter
                // positions.
                3 -> { roleVal = nullableStringAdapter.fromJson(reader); mask0 = mask0 and 0x0000_0008.inv() }
                4 -> { dailyTargetVal = nullableIntAdapter.fromJson(reader); mask0 = mask0 and 0x0000_0010.inv() }
                5 -> { maxOpenLeadsVal = nullableIntAdapter.fromJson(reader); mask0 = mask0 and 0x0000_0020.inv() }
                6 -> { languagesVal = nullableListOfStringAdapter.fromJson(reader); mask0 = mask0 and 0x0000_0040.inv() }
                7 -> { shiftStartVal = nullableStringAdapter.fromJson(reader); mask0 = mask0 and 0x0000_0080.inv() }
                8 -> { shiftEndVal = nullableStringAdapter.fromJson(reader); mask0 = mask0 and 0x0000_0100.inv() }
                9 -> { numberPolicyVal = nullableStringAdapter.fromJson(reader); mask0 = mask0 and 0x0000_0200.inv() }
                10 -> { talkTargetMinVal = nullableIntAdapter.fromJson(reader); mask0 = mask0 and 0x0000_0400.inv() }
                -1 -> {
                    // Unknown keys are skipped along with their values, so extra fields in the
                    // JSON don't break decoding.
                    reader.skipName()
                    reader.skipValue()
                }
            }
        }
        reader.endObject()
        // -2041 is -1 with bits 3–10 (0x7F8 = 2040) cleared, so every defaulted property was
        // present. Example: if only role is missing, bit 3 stays set, mask0 is -2033 and the
        // reflective path below runs.
        if (mask0 == -2041) {
            return UserDto(
                id = idVal ?: throw Util.missingProperty("id", "id", reader),
                name = nameVal,
                username = usernameVal,
                role = roleVal,
                dailyTarget = dailyTargetVal,
                maxOpenLeads = maxOpenLeadsVal,
                languages = languagesVal,
                shiftStart = shiftStartVal,
                shiftEnd = shiftEndVal,
                numberPolicy = numberPolicyVal,
                talkTargetMin = talkTargetMinVal,
            )
        }
        // Parameter types follow the property list, with id as a primitive long, then an int for
        // the mask and the marker type that picks out this constructor.
        val localConstructor = constructorRef ?: UserDto::class.java.getDeclaredConstructor(
            java.lang.Long.TYPE,
            String::class.java,
            String::class.java,
            String::class.java,
            java.lang.Integer::class.java,
            java.lang.Integer::class.java,
            List::class.java,
            String::class.java,
            String::class.java,
            String::class.java,
            java.lang.Integer::class.java,
            Integer.TYPE,
            Util.DEFAULT_CONSTRUCTOR_MARKER,
        ).also { constructorRef = it }
        // The mask tells the constructor which parameters take their defaults; a missing id still
        // throws here before any object is built.
        return localConstructor.newInstance(
            idVal ?: throw Util.missingProperty("id", "id", reader),
            nameVal,
            usernameVal,
            roleVal,
            dailyTargetVal,
            maxOpenLeadsVal,
            languagesVal,
            shiftStartVal,
            shiftEndVal,
            numberPolicyVal,
            talkTargetMinVal,
            mask0,
            null,
        )
    }

    override fun toJson(writer: JsonWriter, value_: UserDto?) {
        // This adapter refuses null values; callers that need null support wrap it with nullSafe.
        if (value_ == null) throw NullPointerException(
            "value_ was null! Wrap in .nullSafe() to write nullable values.",
        )
        // Every property is written, null ones included; whether nulls show up in the output
        // depends on the writer's serializeNulls setting.
        writer.beginObject()
        writer.name("id"); longAdapter.toJson(writer, value_.id)
        writer.name("name"); nullableStringAdapter.toJson(writer, value_.name)
        writer.name("username"); nullableStringAdapter.toJson(writer, value_.username)
        writer.name("role"); nullableStringAdapter.toJson(writer, value_.role)
        writer.name("daily_target"); nullableIntAdapter.toJson(writer, value_.dailyTarget)
        writer.name("max_open_leads"); nullableIntAdapter.toJson(writer, value_.maxOpenLeads)
        writer.name("languages"); nullableListOfStringAdapter.toJson(writer, value_.languages)
        writer.name("shift_start"); nullableStringAdapter.toJson(writer, value_.shiftStart)
        writer.name("shift_end"); nullableStringAdapter.toJson(writer, value_.shiftEnd)
        writer.name("number_policy"); nullableStringAdapter.toJson(writer, value_.numberPolicy)
        writer.name("talk_target_min"); nullableIntAdapter.toJson(writer, value_.talkTargetMin)
        writer.endObject()
    }
}
