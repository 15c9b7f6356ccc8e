package com.obletor.callertracker.calllog

import com.obletor.callertracker.data.LeadStatus
import com.obletor.callertracker.data.local.LeadEntity
import com.obletor.callertracker.util.Phone

object InboundMatcher {

    /**
     * Picks which lead an inbound number should log against.
     *
     * Only [candidates] whose last 10 digits match the number are considered. `null` when the
     * number has no usable digits or nothing matches. Terminal leads lose every tie; otherwise
     * exact digits beat tail-only, then the most recently updated lead wins, then the lower id.
     */
    @JvmStatic
    fun pick(number: String?, candidates: List<LeadEntity>): LeadEntity? {
        // A number with no usable digits gives an empty tail, which would otherwise match every
        // candidate whose phone also has none.
        val tail = Phone.last10(number)
        if (tail.isEmpty()) return null
        val digits = Phone.digitsOnly(number)
        // Booleans sort false first, so live leads and exact-digit matches lead; two live exact
        // matches updated at 5 and 9 yield the one at 9.
        return candidates
            .filter { Phone.last10(it.phone) == tail }
            .sortedWith(
                compareBy<LeadEntity> { isTerminal(it.status) }
                    .thenBy { Phone.digitsOnly(it.phone) != digits }
                    .thenByDescending { it.updatedAt }
                    .thenBy { it.id },
            )
            .firstOrNull()
    }

    /** True when the status is one of [LeadStatus.TERMINAL]. */
    @JvmStatic
    fun isTerminal(status: String?): Boolean = status != null && status in LeadStatus.TERMINAL
}
