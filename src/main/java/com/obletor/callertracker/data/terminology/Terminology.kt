package com.obletor.callertracker.data.terminology

import android.content.Context

import com.obletor.callertracker.data.remote.ApiClientV2
import com.obletor.callertracker.data.remote.V2Mappers

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.launch

/**
 * Editable terminology.
 *
 * A Pack can re-word the vocabulary (e.g. "lead" → "case", "caller" → "agent"). [t] returns the
 * pack's override when present, else the given fallback — so the change only renames labels.
 *
 * Terminology overrides **how words read**, never status/workflow/permission. Every call site
 * passes the real wording as `fallback`.
 *
 * **Thread-safe:** the override map is a `@Volatile` reference swapped atomically (arbitrary caller
 * threads read it). **Fail-soft:** a missing/blank key renders the fallback.
 */
object Terminology {

    /** The stable terminology keys (match the backend `terminology` pack map). */
    object Keys {
        /**
         * These strings must match the backend pack map exactly; changing a value makes that key
         * never match.
         */
        const val LEAD = "lead"; const val LEADS = "leads"; const val CONVERTED = "converted"
        const val CAMPAIGN = "campaign"; const val CAMPAIGNS = "campaigns"
        const val CALLER = "caller"; const val CALLERS = "callers"
        const val FOLLOW_UP = "follow_up"; const val FOLLOW_UPS = "follow_ups"
        const val QUEUE = "queue"; const val NOTE = "note"; const val NOTES = "notes"
        const val ATTEMPT = "attempt"; const val ATTEMPTS = "attempts"
        const val OUTCOME = "outcome"; const val OUTCOMES = "outcomes"
        /** Disposition outcome labels. */
        const val INTERESTED = "interested";     const val CALLBACK = "callback"
        const val NOT_REACHABLE = "not_reachable"; const val NOT_INTERESTED = "not_interested"
        const val WRONG_NUMBER = "wrong_number"; const val CONVERSION = "conversion"
        const val TODAY = "today"; const val TARGET = "target"
        const val SESSION = "session"; const val SHIFT = "shift"
        /** Lead heat labels. */
        const val HEAT_HOT = "heat_hot"; const val HEAT_WARM = "heat_warm"; const val HEAT_COLD = "heat_cold"
        /** SLA states. */
        const val SLA = "sla"; const val SLA_BREACHED = "sla_breached"
        /** Practice-mode label. */
        const val PRACTICE = "practice"
        /** Screen-term keys. */
        const val CONTACT = "contact"; const val PHONE = "phone"; const val SCRIPT = "script"
        const val REASON = "reason"; const val DIAL = "dial"; const val SAVE = "save"
        const val SKIP = "skip"; const val SNOOZE = "snooze"; const val HISTORY = "history"
        const val NOTIFICATIONS = "notifications"
        /** The inbound screen. */
        const val INBOUND = "inbound"
        /** The inbound "create new record" action. */
        const val CREATE_LEAD = "create_lead"
        /** The supervisor screen. */
        const val SUPERVISOR = "supervisor"

        /** Every renamable key. */
        val ALL = listOf(
            LEAD, LEADS, CONVERTED, CAMPAIGN, CAMPAIGNS, CALLER, CALLERS,
            FOLLOW_UP, FOLLOW_UPS, QUEUE, NOTE, NOTES, ATTEMPT, ATTEMPTS,
            OUTCOME, OUTCOMES, INTERESTED, CALLBACK, NOT_REACHABLE, NOT_INTERESTED,
            WRONG_NUMBER, CONVERSION, TODAY, TARGET, SESSION, SHIFT,
            HEAT_HOT, HEAT_WARM, HEAT_COLD, SLA, SLA_BREACHED, PRACTICE,
            CONTACT, PHONE, SCRIPT, REASON, DIAL, SAVE, SKIP, SNOOZE, HISTORY,
            NOTIFICATIONS, INBOUND, CREATE_LEAD, SUPERVISOR,
        )

        /**
         * The CORE vocabulary, not the whole dictionary. [enabled] flips "switched on" only when the
         * pack carries ALL of these, so the app never shows a mix of renamed and stock core words.
         */
        val CORE = listOf(LEAD, LEADS, FOLLOW_UP, FOLLOW_UPS, QUEUE, NOTE)
    }

    /** True once the synced pack brought the CORE vocabulary → the whole app renames coherently. */
    @Volatile private var switchedOn = false

    /**
     * Operator override: "show the stock UI". Flips every lookup back to its fallback WITHOUT
     * clearing the cached overrides. In-memory only.
     */
    @Volatile var forceOff: Boolean = false

    /** True iff the app CURRENTLY renders branded terminology. Everything reads this. */
    val enabled: Boolean get() = switchedOn && !forceOff

    /**
     * The override for a terminology [key] (e.g. [Keys.LEADS] → "Cases") from the synced Pack.
     * Null when there's no pack, the key is missing, or the whole rebrand is un-switched.
     * `@Volatile` snapshot read — lock-free for arbitrary callers.
     */
    @Volatile private var overrides: Map<String, String> = emptyMap()

    private val _changes = MutableStateFlow(0)
    /** Bumps whenever the synced terminology changes — observe to re-render. */
    val changes: StateFlow<Int> = _changes

    /**
     * Cached overrides are kept while disabled; turning the switch back on needs no reload.
     */
    fun override(key: String): String? =
        if (!enabled) null else overrides[key]

    /** String resource with the pack override first. */
    fun t(context: Context, key: String, fallback: Int): String =
        override(key) ?: context.getString(fallback)

    /** Key-only resolution: the pack override if present, else [fallback]. */
    fun t(key: String, fallback: String): String =
        override(key) ?: fallback

    /**
     * Label for a value shown as a title. The override is capitalized (its first letter
     * uppercased) so a bare noun token reads as a label — "cases" → "Cases".
     */
    fun title(context: Context, key: String, fallback: Int): String {
        // Override values are never blank because apply drops blank entries, so there is always a
        // first character to capitalize.
        val out = override(key) ?: return context.getString(fallback)
        // "cases" becomes "Cases"; "Cases" is unchanged; only the first character changes.
        return out.replaceFirstChar { if (it.isLowerCase()) it.titlecase() else "$it" }
    }

    /** Snapshot of the active overrides (empty when none) — for diagnostics / an override editor UI. */
    fun snapshot(): Map<String, String> = if (!enabled) emptyMap() else overrides

    /** Apply a Pack's terminology map (replacing any previous). Blank keys/values are dropped. */
    fun apply(map: Map<String, String>) {
        // Keys and values are trimmed and blank entries dropped; {" lead ": " case ", "note": "
        // "} becomes {"lead": "case"}. If two keys trim to the same text, toMap keeps the later
        // one.
        val cleaned = map
            .mapNotNull { (k, v) -> val key = k.trim(); val value = v.trim(); if (key.isEmpty() || value.isEmpty()) null else key to value }
            .toMap()
        // The "switch": CORE vocabulary must be complete, else NO overrides apply at all.
        val complete = Keys.CORE.all { it in cleaned }
        // Map equality is structural, so re-applying an identical pack with the same switch state
        // returns here and never bumps the counter.
        if (cleaned == overrides && complete == switchedOn) return   // no-op guard — no recompositions
        overrides = cleaned
        switchedOn = complete
        // StateFlow drops a value equal to the current one, so each real change must produce a new
        // number. Only the change matters, not the count.
        _changes.value = _changes.value + 1
        // One log line per actual change.
        runCatching { android.util.Log.i(TAG, "terminology ${if (switchedOn) "ENABLED" else "off"} (${cleaned.size} keys)") }
    }

    /** Revoke — back to stock strings. */
    fun clear() = apply(emptyMap())

    /**
     * Swap in (or out) the terminology from a synced Pack row. `null` row → stock strings. A row
     * that doesn't map to a pack, or carries no terminology, also falls back to stock strings.
     */
    fun load(row: com.obletor.callertracker.data.local.PackEntity?) {
        // Going through clear() and apply() keeps the equality guard, so repeated null rows cause
        // no re-render.
        if (row == null) { clear(); return }
        // A null result from toPack falls through to an empty map, which means stock strings.
        val dto = V2Mappers.toPack(row, ApiClientV2.moshi)
        apply(dto?.terminology ?: emptyMap())
    }

    private const val TAG = "Terminology"
    private val attached = java.util.concurrent.atomic.AtomicBoolean(false)
    /**
     * SupervisorJob keeps a failing child from cancelling the scope; IO keeps database work off
     * the main thread.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    /**
     * Attach ONCE (idempotent) to the Room Pack row so the label overrides follow whatever Pack
     * is stored — observe-based, so a sync reaches the screens with no app restart.
     * [apply]'s equality guard keeps repeated identical emissions from bumping [changes].
     * Fail-soft: an observe error keeps the current branding (log + nothing).
     */
    fun attach(context: Context) {
        // Only the first caller starts the collector; later calls, with any context, return here.
        if (!attached.compareAndSet(false, true)) return
        // Only the application context is kept, so the long-lived scope never holds an Activity.
        val app = context.applicationContext
        scope.launch {
            // After the catch the flow completes and collection stops. attached stays true, so a
            // later attach does not restart it.
            com.obletor.callertracker.data.local.AppDatabase.get(app).packDao().observe()
                .catch { android.util.Log.w(TAG, "pack observe failed: ${it.javaClass.simpleName}") }
                .collect { row -> load(row) }
        }
    }

    /**
     * attached and the changes counter are left as they are.
     */
    internal fun resetForTest() {
        overrides = emptyMap(); switchedOn = false; forceOff = false
    }
}
