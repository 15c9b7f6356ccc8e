package com.obletor.callertracker.oem

/**
 * One vendor screen worth deep-linking: an explicit component when we know
 * it, or a categorical action as the portable fallback.
 */
internal data class OemTarget(
    val packageName: String,
    val className: String? = null,
    val action: String? = null,
) {
    /**
     * Only className decides this; a target with both className and action still counts as
     * explicit.
     */
    val isExplicit: Boolean get() = className != null
}
