package com.obletor.callertracker.data

/**
 * Note and follow-up rules per disposition: which bucket needs a note, which needs a
 * follow-up, and the note-length floor.
 */
object DispositionRules {
    /**
     * Counted after trimming: "   ok   " is 2 characters, not 8.
     */
    const val MIN_NOTE_LENGTH = 10

    /** Outcomes that must carry a substantive note before they can be saved. */
    val NOTE_REQUIRED = listOf(Disposition.INTERESTED, Disposition.CALLBACK, Disposition.CONVERTED)

    /** Outcomes that must carry a scheduled follow-up time. */
    val FOLLOWUP_REQUIRED = listOf(Disposition.CALLBACK, Disposition.INTERESTED)

    fun requiresNote(disposition: String?): Boolean = disposition != null && disposition in NOTE_REQUIRED

    fun requiresFollowup(disposition: String?): Boolean = disposition != null && disposition in FOLLOWUP_REQUIRED

    /** The trimmed note must be at least [MIN_NOTE_LENGTH] characters. */
    fun noteIsLongEnough(notes: String?): Boolean = (notes?.trim()?.length ?: 0) >= MIN_NOTE_LENGTH

    /** Reasons a disposition cannot be saved, named rather than worded. */
    enum class Problem {
        INVALID_DISPOSITION,
        NOTE_TOO_SHORT,
        FOLLOWUP_REQUIRED,
    }

    /**
     * Returns every reason the bucket + note + follow-up combination is not
     * persistable, or an empty list when it is valid.
     */
    fun validate(
        disposition: String?,
        notes: String?,
        followupAtEpochMillis: Long?,
    ): List<Problem> {
        val problems = mutableListOf<Problem>()
        // Returns at once, so an invalid bucket yields only INVALID_DISPOSITION whatever the note
        // or follow-up.
        if (!Disposition.isValid(disposition)) {
            // Nothing else can be checked without a valid bucket.
            problems.add(Problem.INVALID_DISPOSITION)
            return problems
        }
        // CONVERTED needs a note but no follow-up; INTERESTED and CALLBACK need both, so both
        // problems can come back together.
        if (requiresNote(disposition) && !noteIsLongEnough(notes)) {
            problems.add(Problem.NOTE_TOO_SHORT)
        }
        // Only presence is checked; a follow-up time already in the past still passes.
        if (requiresFollowup(disposition) && followupAtEpochMillis == null) {
            problems.add(Problem.FOLLOWUP_REQUIRED)
        }
        return problems
    }

    fun isValid(
        disposition: String?,
        notes: String?,
        followupAtEpochMillis: Long?,
    ): Boolean = validate(disposition, notes, followupAtEpochMillis).isEmpty()
}
