/*
 * Converts the server's queue payload between JSON and QueueResponse with Moshi. fromJson matches
 * each key against the fixed options list and reads it with the adapter for its type. For each
 * optional key it sees, it clears one bit of a mask. toJson writes the same nine keys back in that
 * order. When every optional key was present, the plain constructor is called; otherwise the
 * default-arguments constructor is looked up once, cached in constructorRef, and given the mask so
 * absent properties keep their declared defaults.
 */
package com.obletor.callertracker.data.remote

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

class QueueResponseJsonAdapter(moshi: Moshi) : JsonAdapter<QueueResponse>() {
    /**
     * The index in this list is the number selectName returns, so the when branches below depend
     * on this order; the "queue" key feeds the queueRaw property.
     */
    private val options: JsonReader.Options = JsonReader.Options.of("ok", "server_time",
      "config_version", "leads", "queue", "buckets", "count", "has_more", "error")

    private val booleanAdapter: JsonAdapter<Boolean> =
        moshi.adapter(Boolean::class.java, emptySet(), "ok")

    private val nullableStringAdapter: JsonAdapter<String?> =
        moshi.adapter(String::class.java, emptySet(), "serverTime")

    private val nullableIntAdapter: JsonAdapter<Int?> = moshi.adapter(Int::class.javaObjectType,
        emptySet(), "configVersion")

    private val nullableListOfQueueEntryDtoAdapter:
            JsonAdapter<List<QueueEntryDto>?> =
        moshi.adapter(Types.newParameterizedType(List::class.java, QueueEntryDto::class.java),
            emptySet(), "leads")

    private val nullableListOfQueueBucketCountDtoAdapter:
            JsonAdapter<List<QueueBucketCountDto>?> =
        moshi.adapter(Types.newParameterizedType(List::class.java,
            QueueBucketCountDto::class.java), emptySet(), "buckets")

    private val nullableBooleanAdapter: JsonAdapter<Boolean?> =
        moshi.adapter(Boolean::class.javaObjectType, emptySet(), "hasMore")

    /**
     * Set the first time a payload lacks an optional key, then reused; threads racing here would
     * each find the same constructor.
     */
    @Volatile
    private var constructorRef: Constructor<QueueResponse>? = null

    override fun toString(): String = buildString(35) {
        append("GeneratedJsonAdapter(").append("QueueResponse").append(')') }

    override fun fromJson(reader: JsonReader): QueueResponse? {
        var bool: Boolean? = null
        var serverTime: String? = null
        var configVersion: Int? = null
        var leads: List<QueueEntryDto>? = null
        var queue: List<QueueEntryDto>? = null
        var buckets: List<QueueBucketCountDto>? = null
        var count: Int? = null
        var hasMore: Boolean? = null
        var error: String? = null
        // All bits start set, and bit n stands for constructor parameter n; clearing a bit marks
        // that value as supplied. Bit 0 (ok) is never cleared because ok is checked on its own.
        var mask: Int = -1
        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                -1 -> {
                    // Unknown name, skip it.
                    reader.skipName()
                    reader.skipValue()
                }
                // A JSON null for ok throws instead of defaulting, and a repeated key overwrites
                // the earlier value, as it does for every field.
                0 ->
                // ok is a non-null primitive
                    bool = booleanAdapter.fromJson(reader) ?: throw
                        Util.unexpectedNull("ok", "ok", reader)
                1 -> {
                    // Even an explicit null clears the bit, so null replaces the default while an
                    // absent key keeps it.
                    serverTime = nullableStringAdapter.fromJson(reader)
                    mask = mask and 0x2.inv()
                }
                2 -> {
                    configVersion = nullableIntAdapter.fromJson(reader)
                    mask = mask and 0x4.inv()
                }
                3 -> {
                    leads = nullableListOfQueueEntryDtoAdapter.fromJson(reader)
                    mask = mask and 0x8.inv()
                }
                4 -> {
                    queue = nullableListOfQueueEntryDtoAdapter.fromJson(reader)
                    mask = mask and 0x10.inv()
                }
                5 -> {
                    buckets = nullableListOfQueueBucketCountDtoAdapter.fromJson(reader)
                    mask = mask and 0x20.inv()
                }
                6 -> {
                    count = nullableIntAdapter.fromJson(reader)
                    mask = mask and 0x40.inv()
                }
                7 -> {
                    hasMore = nullableBooleanAdapter.fromJson(reader)
                    mask = mask and 0x80.inv()
                }
                8 -> {
                    error = nullableStringAdapter.fromJson(reader)
                    mask = mask and 0x100.inv()
                }
            }
        }
        reader.endObject()
        // 0x1fe.inv() means bits 1 to 8 are cleared and all others are still set, including bit 9
        // for the tenth parameter, which has no JSON key. A payload with all nine keys lands here;
        // one with only ok and leads leaves mask at 0x8.inv() and goes to the reflective path.
        if (mask == 0x1fe.inv()) {
            return QueueResponse(
                ok = bool ?: throw Util.missingProperty("ok", "ok", reader),
                serverTime = serverTime,
                configVersion = configVersion,
                leads = leads,
                queueRaw = queue,
                buckets = buckets,
                count = count,
                hasMore = hasMore,
                error = error
            )
        } else {
            // These types must match QueueResponse's declared constructor exactly (ten properties,
            // then the int mask and the marker), or getDeclaredConstructor throws.
            val localConstructor: Constructor<QueueResponse> =
                this.constructorRef ?:
                    QueueResponse::class.java.getDeclaredConstructor(Boolean::class.javaPrimitiveType,
                        String::class.java, Int::class.javaObjectType,
                        List::class.java, List::class.java, List::class.java,
                        Int::class.javaObjectType, Boolean::class.javaObjectType,
                        String::class.java, List::class.java, Int::class.javaPrimitiveType,
                        Util.DEFAULT_CONSTRUCTOR_MARKER).also {
                        this.constructorRef = it
                    }
            // The tenth argument is null and its mask bit is still set, so QueueResponse supplies
            // its own default there; the last null fills the marker slot.
            return localConstructor.newInstance(bool ?: throw Util.missingProperty("ok", "ok", reader), serverTime, configVersion,
                leads, queue, buckets, count, hasMore, error, null, mask, null)
        }
    }

    /**
     * Writes all nine names in a fixed order; null properties reach the writer as JSON null, and
     * the writer's serializeNulls setting decides whether their names appear.
     */
    override fun toJson(writer: JsonWriter, value_: QueueResponse?) {
        if (value_ == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("ok")
        booleanAdapter.toJson(writer, value_.ok)
        writer.name("server_time")
        nullableStringAdapter.toJson(writer, value_.serverTime)
        writer.name("config_version")
        nullableIntAdapter.toJson(writer, value_.configVersion)
        writer.name("leads")
        nullableListOfQueueEntryDtoAdapter.toJson(writer, value_.leads)
        writer.name("queue")
        nullableListOfQueueEntryDtoAdapter.toJson(writer, value_.queueRaw)
        writer.name("buckets")
        nullableListOfQueueBucketCountDtoAdapter.toJson(writer, value_.buckets)
        writer.name("count")
        nullableIntAdapter.toJson(writer, value_.count)
        writer.name("has_more")
        nullableBooleanAdapter.toJson(writer, value_.hasMore)
        writer.name("error")
        nullableStringAdapter.toJson(writer, value_.error)
        writer.endObject()
    }
}
