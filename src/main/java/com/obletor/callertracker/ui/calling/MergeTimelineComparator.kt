package com.obletor.callertracker.ui.calling

import com.obletor.callertracker.data.local.AttemptHistoryEntity

/** Orders timeline attempts newest first by start time. */
internal class MergeTimelineComparator : Comparator<AttemptHistoryEntity> {
    /**
     * Arguments are swapped to sort descending; equal start times compare as zero.
     */
    override fun compare(a: AttemptHistoryEntity, b: AttemptHistoryEntity): Int = b.startedAt.compareTo(a.startedAt)
}
