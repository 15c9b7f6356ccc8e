/*
 * Lets CallableDto arrive as a bare boolean, a positional array or an object with alternative key
 * names, and turns each form into one DTO. Writing always uses the object form.
 */
package com.obletor.callertracker.data.remote

import com.squareup.moshi.FromJson
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.ToJson

object CallableAdapter {
    @FromJson
    fun fromJson(reader: JsonReader): CallableDto? {
        val any = reader.readJsonValue() ?: return null

        // Any other shape, such as a number or a string, is treated as allowed with no details.
        return when (any) {
            is Boolean -> CallableDto(allowed = any)
            is List<*> -> {
                // The positional form is [allowed, reason, callableAfter]; for example, ["no",
                // "closed"] gives allowed false with reason "closed", and an empty array gives
                // allowed true.
                val allowed = asBool(any.getOrNull(0), true)
                // toString turns entries that are not strings into text, so a numeric reason
                // becomes something like 5.0.
                val reason = any.getOrNull(1)?.toString()?.takeIf { it.isNotBlank() }
                val callableAfter = any.getOrNull(2)?.toString()?.takeIf { it.isNotBlank() }
                CallableDto(allowed = allowed, reason = reason, callableAfter = callableAfter)
            }
            is Map<*, *> -> {
                // Because ?: skips nulls, a JSON null under allowed falls through to callable,
                // then to ok, then to true.
                val allowed = asBool(any["allowed"] ?: any["callable"] ?: any["ok"], true)
                // Values that are not strings are dropped here, unlike in the array form.
                val reason = (any["reason"] as? String)?.takeIf { it.isNotBlank() }
                val callableAfter = ((any["callable_after"] ?: any["callable_at"]) as? String)
                    ?.takeIf { it.isNotBlank() }
                val message = (any["message"] as? String)?.takeIf { it.isNotBlank() }
                CallableDto(allowed = allowed, reason = reason, callableAfter = callableAfter, message = message)
            }
            else -> CallableDto(allowed = true)
        }
    }

    @ToJson
    fun toJson(writer: JsonWriter, value: CallableDto?) {
        if (value == null) {
            writer.nullValue()
            return
        }
        // All four keys are written, and null fields go through value(null), so whether they
        // appear depends on the writer's serializeNulls setting.
        writer.beginObject()
        writer.name("allowed").value(value.allowed)
        writer.name("reason").value(value.reason)
        writer.name("callable_after").value(value.callableAfter)
        writer.name("message").value(value.message)
        writer.endObject()
    }

    // Lenient boolean: accepts booleans, numbers and common string forms, else the default.
    private fun asBool(v: Any?, default: Boolean): Boolean = when (v) {
        null -> default
        is Boolean -> v
        is Number -> v.toDouble() != 0.0
        is String -> {
            when (v.lowercase()) {
                "true", "1", "yes" -> true
                "false", "0", "no" -> false
                else -> default
            }
        }
        else -> default
    }
}
