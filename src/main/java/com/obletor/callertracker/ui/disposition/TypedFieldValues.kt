package com.obletor.callertracker.ui.disposition

import com.obletor.callertracker.data.TypedFieldType
import com.obletor.callertracker.data.remote.TypedFieldDto

/**
 * The typed fields' raw text turned into answers, and the check of what is still missing. Kept
 * free of Android types; [TypedFieldsForm] holds the raw text by field key.
 */
object TypedFieldValues {

    /** "choice", "number" or "date"; any other or absent type is plain text. */
    fun typeOf(field: TypedFieldDto): String =
        when (val type = field.type?.trim()?.lowercase()) {
            TypedFieldType.CHOICE, TypedFieldType.NUMBER, TypedFieldType.DATE -> type
            else -> TypedFieldType.TEXT
        }

    /**
     * The answers by key, in field order: blank text is left out, numbers become a Long when
     * whole (else a Double) and text that is not a number is left out.
     */
    fun coerce(fields: List<TypedFieldDto>, raw: Map<String, String>): Map<String, Any> {
        val out = LinkedHashMap<String, Any>()
        for (field in fields) {
            val key = field.key?.trim()?.takeIf { it.isNotEmpty() } ?: continue
            val text = raw[key]?.trim()?.takeIf { it.isNotEmpty() } ?: continue
            out[key] = if (typeOf(field) == TypedFieldType.NUMBER) {
                val number = text.toDoubleOrNull() ?: continue
                if (number == Math.rint(number)) number.toLong() else number
            } else {
                text
            }
        }
        return out
    }

    /**
     * The keys, in field order, of the fields that are required (they name outcomes in
     * `required_for`; the form only holds those of the chosen outcome) and left blank, or filled
     * with something [coerce] cannot take.
     */
    fun missing(fields: List<TypedFieldDto>, raw: Map<String, String>): List<String> {
        val answers = coerce(fields, raw)
        return fields.filter { it.hasKey }.mapNotNull { field ->
            val key = field.key!!.trim()
            key.takeIf { if (raw[key].isNullOrBlank()) !field.requiredFor.isNullOrEmpty() else key !in answers }
        }
    }
}
