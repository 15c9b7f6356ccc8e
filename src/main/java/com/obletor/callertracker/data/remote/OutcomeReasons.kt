package com.obletor.callertracker.data.remote

/** Keeps only non-blank (trimmed) keys with at least one reason that has a code. */
internal fun cleanReasons(raw: Map<String, List<OutcomeReasonDto>?>?): Map<String, List<OutcomeReasonDto>> =
    (raw ?: emptyMap()).mapNotNull { (key, list) ->
        val k = key.trim()
        // A null list, or one where no reason has a code, drops the key.
        val items = list?.filter { it.hasCode }
        if (k.isEmpty() || items.isNullOrEmpty()) null else k to items
    }.toMap()
