package com.obletor.callertracker.ui.theme

import com.obletor.callertracker.R
import com.obletor.callertracker.data.Disposition
import com.obletor.callertracker.data.QueueBucket
import com.obletor.callertracker.data.Sentiment

/**
 * Labels, colours and icons for disposition wire codes, queue buckets and call sentiment.
 * Every member returns resource ids; unknown values get the neutral look instead of throwing.
 */
object DispositionPalette {

    /** A disposition's label, its pill colours (container and text on it) and its accent hue. */
    data class Tokens(
        val labelRes: Int,
        val container: Int,
        val onContainer: Int,
        val hue: Int,
    )

    private val TOKENS = mapOf(
        Disposition.INTERESTED to Tokens(
            R.string.disposition_interested, R.color.disposition_interested_container,
            R.color.disposition_on_interested_container, R.color.disposition_interested,
        ),
        Disposition.CALLBACK to Tokens(
            R.string.disposition_callback, R.color.disposition_callback_container,
            R.color.disposition_on_callback_container, R.color.disposition_callback,
        ),
        Disposition.NOT_REACHABLE to Tokens(
            R.string.disposition_not_reachable, R.color.disposition_not_reachable_container,
            R.color.disposition_on_not_reachable_container, R.color.disposition_not_reachable,
        ),
        Disposition.NOT_INTERESTED to Tokens(
            R.string.disposition_not_interested, R.color.disposition_not_interested_container,
            R.color.disposition_on_not_interested_container, R.color.disposition_not_interested,
        ),
        Disposition.CONVERTED to Tokens(
            R.string.disposition_converted, R.color.disposition_converted_container,
            R.color.disposition_on_converted_container, R.color.disposition_converted,
        ),
        Disposition.WRONG_NUMBER to Tokens(
            R.string.disposition_wrong_number, R.color.disposition_wrong_number_container,
            R.color.disposition_on_wrong_number_container, R.color.disposition_wrong_number,
        ),
    )

    private val UNKNOWN = Tokens(
        R.string.disposition_unknown, R.color.surface_raised, R.color.text_secondary, R.color.text_secondary,
    )

    /** True for the exact wire codes of [Disposition]. */
    fun isKnown(code: String): Boolean = code in TOKENS

    /** The tokens for [code] (surrounding spaces ignored), or the neutral ones when unknown. */
    fun forDisposition(code: String): Tokens = TOKENS[code.trim()] ?: UNKNOWN

    /** The plain label of a [QueueBucket] code. */
    fun bucketLabel(bucket: Int): Int = when (bucket) {
        QueueBucket.OVERDUE_FOLLOWUP -> R.string.bucket_overdue
        QueueBucket.DUE_FOLLOWUP -> R.string.bucket_due
        QueueBucket.FRESH_LEAD -> R.string.bucket_fresh
        QueueBucket.RETRY -> R.string.bucket_retry
        QueueBucket.SCHEDULED_LATER_TODAY -> R.string.bucket_later
        else -> R.string.disposition_unknown
    }

    fun sentimentIcon(sentiment: String?): Int = when (sentiment) {
        Sentiment.POSITIVE -> R.drawable.ic_sentiment_positive
        Sentiment.NEGATIVE -> R.drawable.ic_sentiment_negative
        else -> R.drawable.ic_sentiment_neutral
    }

    fun sentimentTint(sentiment: String?): Int = when (sentiment) {
        Sentiment.POSITIVE -> R.color.status_good_text
        Sentiment.NEGATIVE -> R.color.status_error
        else -> R.color.text_secondary
    }

    fun sentimentLabel(sentiment: String?): Int = when (sentiment) {
        Sentiment.POSITIVE -> R.string.sentiment_positive
        Sentiment.NEGATIVE -> R.string.sentiment_negative
        else -> R.string.sentiment_neutral
    }
}
