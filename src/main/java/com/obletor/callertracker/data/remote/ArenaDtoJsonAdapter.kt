/*
 * Reads and writes ArenaDto as a JSON object with the keys rank, of and points. fromJson walks the
 * object once and matches each name against the prebuilt options, so the index it gets back picks
 * the field. Every value is decoded with the one shared Int adapter. Unknown keys are skipped, an
 * explicit JSON null throws, and an absent key falls back to 0. toJson writes all three keys.
 */
package com.obletor.callertracker.data.remote

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util

class ArenaDtoJsonAdapter(
    moshi: Moshi,
) : JsonAdapter<ArenaDto>() {
    /**
     * The index order here is what the when branches in fromJson rely on: 0 is rank, 1 is of and 2
     * is points.
     */
    private val options: JsonReader.Options = JsonReader.Options.of("rank", "of", "points")

    private val intAdapter: JsonAdapter<Int> = moshi.adapter(Int::class.java, emptySet(), "rank")

    override fun toString(): String = buildString(30) {
        append("GeneratedJsonAdapter(").append("ArenaDto").append(')')
    }

    override fun fromJson(reader: JsonReader): ArenaDto? {
        var rank: Int? = null
        var of: Int? = null
        var points: Int? = null

        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                0 -> rank = intAdapter.fromJson(reader) ?: throw Util.unexpectedNull("rank",
                    "rank", reader)
                1 -> of = intAdapter.fromJson(reader) ?: throw Util.unexpectedNull("of", "of",
                    reader)
                2 -> points = intAdapter.fromJson(reader) ?: throw Util.unexpectedNull("points",
                    "points", reader)
                -1 -> {
                    // Unknown name, skip.
                    reader.skipName()
                    reader.skipValue()
                }
            }
        }
        reader.endObject()
        // A key missing from the input leaves its local null, so {"rank":3} yields ArenaDto(3, 0,
        // 0).
        return ArenaDto(
            rank = rank ?: 0,
            of = of ?: 0,
            points = points ?: 0,
        )
    }

    override fun toJson(writer: JsonWriter, `value`: ArenaDto?) {
        if (`value` == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("rank")
        intAdapter.toJson(writer, `value`.rank)
        writer.name("of")
        intAdapter.toJson(writer, `value`.of)
        writer.name("points")
        intAdapter.toJson(writer, `value`.points)
        writer.endObject()
    }
}
