package com.obletor.callertracker.data.local

/**
 * The SLA-first ordering applied to the queue: promotes SLA-breached leads to the top of the working
 * set, preserving the existing relative order within each group. If no unbreached lead ranks before a
 * breached one it is a no-op.
 */
object QueueOrdering {

    /**
     * Return [entries] re-ranked so [breachedLeadIds] come first, each group in its previous relative
     * order (by `position`).
     */
    fun slaFirst(entries: List<QueueEntryEntity>, breachedLeadIds: Set<Long>): List<QueueEntryEntity> {
        if (entries.isEmpty() || breachedLeadIds.isEmpty()) {
            return entries
        }
        // Sort first, because the input list need not already be in position order.
        val ordered = entries.sortedBy { it.position }
        val (breached, rest) = ordered.partition { it.leadId in breachedLeadIds }
        if (breached.isEmpty()) {
            return entries
        }
        val reordered = breached + rest
        // No-op guard: if the lead order is unchanged, return the input untouched. Otherwise the returned
        // rows take the positions of the old order, so `position` keeps encoding the rank.
        val oldOrder = ordered.map { it.leadId }
        val newOrder = reordered.map { it.leadId }
        // When promotion changes nothing, the original list is returned, still unsorted.
        if (newOrder == oldOrder) {
            return entries
        }
        // The old positions are reused in rank order. Leads A, B, C at 10, 20, 30 with C breached
        // become C=10, A=20, B=30.
        return reordered.mapIndexed { i, entry -> if (entry.position == ordered[i].position) entry else entry.copy(position = ordered[i].position) }
    }
}
