package com.obletor.callertracker.ui.terminology

import android.content.Context
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import com.obletor.callertracker.R
import com.obletor.callertracker.data.terminology.Terminology
import com.obletor.callertracker.ui.theme.DispositionPalette
import kotlinx.coroutines.launch

/**
 * Terminology-aware string formatter. Used instead of `getString`/`getQuantityString` directly;
 * when terminology is OFF these behave exactly like the built-in string.
 */
object Words {

    /**
     * Term-token prefix escape. A format argument that NAMES a term is encoded as
     * `^`+`<key>` and resolved to its CURRENT title-case label at the formatter, so a live
     * terminology switch re-labels it.
     *
     * Rule: an argument that is a NOUN (a term) gets the `^` escape; an argument that is DATA
     * (a name, date, count, number) does not.
     */
    private const val CAP_PREFIX = '^'

    /** Mark a noun ARG to be re-labeled at format time. */
    fun cap(key: String): String = CAP_PREFIX + key

    /** Current label for [key], with its canonical word as the built-in fallback. */
    fun of(context: Context, key: String): String =
        Terminology.t(context, key, fallbackRes(key))

    /** Title-case variant for headings. */
    fun title(context: Context, key: String): String =
        Terminology.title(context, key, fallbackRes(key))

    /**
     * Formats [template] at runtime. Term tokens in [keys] resolve to the current label and are
     * prepended to [args], so the args are named positionally:
     * `phrase(ctx, R.string.x, R.string.t_x, listOf("session"), name)` formats "%1$s … %2$s".
     * When terminology is OFF, [builtIn] is formatted with the raw [args].
     */
    fun phrase(
        context: Context,
        builtIn: Int,
        template: Int,
        keys: List<String>,
        vararg args: Any,
    ): String {
        // When OFF, [keys] are dropped entirely, so the built-in string's placeholders must cover
        // [args] only.
        if (!Terminology.enabled) return context.getString(builtIn, *args)
        val resolved = keys.map { word(context, it) }.toTypedArray()
        // Resolved terms come first and args follow, so the template numbers terms before data.
        // For example, keys ["^session"] with args [name] calls getString(template, "Session",
        // name), filling %1$s and %2$s.
        return context.getString(template, *resolved, *args)
    }

    /** Single-token convenience. */
    fun phrase(
        context: Context,
        builtIn: Int,
        template: Int,
        key: String,
        vararg args: Any,
    ): String = phrase(context, builtIn, template, listOf(key), *args)

    /**
     * Plural-aware variant. [oneKey]/[otherKey] name the term for the singular and plural forms.
     * The resolved term is appended AFTER [args].
     */
    fun quantity(
        context: Context,
        builtIn: Int,
        template: Int,
        quantity: Int,
        oneKey: String,
        otherKey: String,
        vararg args: Any,
    ): String {
        if (!Terminology.enabled) {
            return context.resources.getQuantityString(builtIn, quantity, *args)
        }
        // Only exactly 1 picks the singular key. Zero and negatives take otherKey, whatever plural
        // category the locale chooses.
        val word = word(context, if (quantity == 1) oneKey else otherKey)
        // Here the term goes last, the reverse of phrase. For example, args [3] gives
        // getQuantityString(template, 3, 3, word), so the count is %1$d and the term is %2$s.
        return context.resources.getQuantityString(template, quantity, *args, word)
    }

    /**
     * The localized label for a disposition WIRE CODE. Known dispositions that are also
     * terminology terms follow the active vocabulary; unknown codes are returned as given (trimmed).
     */
    fun disposition(context: Context, wire: String?): String {
        val code = wire?.trim().orEmpty()
        // Null, empty and whitespace-only codes all end up here.
        if (code.isEmpty()) return context.getString(R.string.disposition_unknown)
        // Unrecognised codes are shown verbatim after trimming, without localization or a
        // terminology lookup.
        if (!DispositionPalette.isKnown(code)) return code
        // Only these six codes go through the vocabulary. Other known codes keep their fixed
        // palette label.
        val term = when (code) {
            "interested", "not_interested", "not_reachable", "callback", "converted", "wrong_number" -> code
            else -> null
        }
        val fallback = DispositionPalette.forDisposition(code).labelRes
        return if (term == null) context.getString(fallback) else Terminology.title(context, term, fallback)
    }

    /**
     * The bucket name a person sees, in the active vocabulary. Buckets 1–3 name a term and are
     * resolved at the formatter; any other bucket uses its plain label.
     */
    fun bucket(context: Context, bucket: Int): String = when (bucket) {
        // No data args are passed, so the built-in strings take no placeholders. The cap token
        // makes the term title-case.
        1 -> phrase(context, R.string.bucket_overdue, R.string.t_bucket_overdue, cap("follow_up"))
        2 -> phrase(context, R.string.bucket_due, R.string.t_bucket_due, cap("follow_up"))
        3 -> phrase(context, R.string.bucket_fresh, R.string.t_bucket_fresh, cap("lead"))
        else -> context.getString(DispositionPalette.bucketLabel(bucket))
    }

    /**
     * Calls [rebind] whenever the terminology changes, while [owner] is at least STARTED.
     * The current value is skipped so only later changes trigger a rebind.
     */
    fun observe(owner: LifecycleOwner, rebind: () -> Unit) {
        owner.lifecycleScope.launch {
            var last: Int? = null
            // Collection is cancelled below STARTED, so rebind never runs while the owner is
            // stopped.
            owner.repeatOnLifecycle(Lifecycle.State.STARTED) {
                // Only the very first emission is skipped. On returning to STARTED, a value that
                // changed while stopped still triggers a rebind.
                Terminology.changes.collect { value ->
                    if (last != null && value != last) rebind()
                    last = value
                }
            }
        }
    }

    /**
     * Only one leading '^' is stripped. For example, "^lead" gives the title-case label and "lead"
     * gives the plain one.
     */
    private fun word(context: Context, token: String): String =
        if (token.startsWith(CAP_PREFIX)) title(context, token.substring(1)) else of(context, token)

    /**
     * Built-in word for a key — also the fallback when no label is set. Keys missing from this
     * table fall back to a generic word rather than the raw key.
     */
    private fun fallbackRes(key: String): Int = when (key) {
        "follow_up" -> R.string.term_follow_up
        "follow_ups" -> R.string.term_follow_ups
        "lead" -> R.string.term_lead
        "leads" -> R.string.term_leads
        "campaign" -> R.string.term_campaign
        "campaigns" -> R.string.term_campaigns
        "caller" -> R.string.term_caller
        "callers" -> R.string.term_callers
        "supervisor" -> R.string.term_supervisor
        "note" -> R.string.term_note
        "notes" -> R.string.term_notes
        "reason" -> R.string.term_reason
        "attempt" -> R.string.term_attempt
        "attempts" -> R.string.term_attempts
        "outcome" -> R.string.term_outcome
        "outcomes" -> R.string.term_outcomes
        "interested" -> R.string.term_interested
        "not_interested" -> R.string.term_not_interested
        "not_reachable" -> R.string.term_not_reachable
        "callback" -> R.string.term_callback
        "converted" -> R.string.term_converted
        "wrong_number" -> R.string.term_wrong_number
        "heat_hot" -> R.string.term_heat_hot
        "heat_warm" -> R.string.term_heat_warm
        "heat_cold" -> R.string.term_heat_cold
        "sla" -> R.string.term_sla
        "sla_breached" -> R.string.term_sla_breached
        "contact" -> R.string.term_contact
        "history" -> R.string.term_history
        "practice" -> R.string.term_practice
        "today" -> R.string.term_today
        "session" -> R.string.term_session
        "queue" -> R.string.term_queue
        "shift" -> R.string.term_shift
        "target" -> R.string.term_target
        "conversion" -> R.string.term_conversion
        "dial" -> R.string.term_dial
        "save" -> R.string.term_save
        "skip" -> R.string.term_skip
        "phone" -> R.string.term_phone
        "script" -> R.string.term_script
        "snooze" -> R.string.term_snooze
        "create_lead" -> R.string.term_create_lead
        "inbound" -> R.string.term_inbound
        "notifications" -> R.string.term_notifications
        else -> R.string.term_unknown
    }
}
