package com.obletor.callertracker.stubs

import com.squareup.moshi.Moshi
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.time.Instant
import java.time.LocalTime
import java.time.OffsetDateTime
import java.time.ZoneId
import java.time.ZonedDateTime
import java.time.format.DateTimeFormatter
import java.time.temporal.ChronoUnit
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap

/**
 * Stand-in for the team's server, which can't be had here: the backend behind the app's
 * data/remote/ApiV2Service (under /api/v2/) and ApiService (v1, under /api/). It runs in the same
 * JVM on 127.0.0.1 and a free port, serves every endpoint the app calls in the JSON shapes of the
 * app's committed *JsonAdapter.kt files, and does the server's work on data held in memory,
 * loaded at start from stubs/seed.json and changed by what the app sends.
 *
 * Queue buckets: 1 a follow-up past due, 2 one due within the hour, 3 a lead never called,
 * 4 a lead called before, 5 a follow-up due later within a day (a later one keeps the lead out
 * of the queue). Finished leads (converted, not interested, wrong number, dnc, closed) are never
 * queued. A caller sees the leads they own and the team's pool (no owner).
 *
 * Start it with [start], point the app at it with [pointApp], end it with [stop].
 */
@Suppress("UNCHECKED_CAST")
class StandInServer private constructor(seed: Map<String, Any?>, private val zone: ZoneId) {

    private val config = seed["config"] as Row
    private val users = rows(seed["users"])
    private val invites = rows(seed["invites"])
    private val campaigns = rows(seed["campaigns"])
    private val templates = rows(seed["note_templates"])
    /** The server's data as it stands, for tests to read after the app's calls. */
    val leads = rows(seed["leads"])
    val followups = rows(seed["followups"])
    val attempts = rows(seed["attempts"])
    val notifications = rows(seed["notifications"])
    /** What the app sent to activity.php, events.php and heartbeat.php (the last report per user id). */
    val activities = LinkedHashMap<String, Row>()
    val events = LinkedHashMap<String, Row>()
    val heartbeats = HashMap<Long, Row>()
    /** Attempt uuids refused: an attempts.php batch holding one gets HTTP 422, as a poison row would. */
    val poisonAttempts: MutableSet<String> = ConcurrentHashMap.newKeySet()
    /** Wipe orders, user id to reason: login and sync answer that user with `wipe.armed`. */
    val wipes: MutableMap<Long, String> = ConcurrentHashMap()
    /** Endpoints (paths under /api/, e.g. "v2/login.php") that answer HTTP 503, as a server in trouble would. */
    val failing: MutableSet<String> = ConcurrentHashMap.newKeySet()

    private val tokens = HashMap<String, Row>()
    private var clock = 0L
    private var nextId = 9000L

    private val http = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
    val v1Url = "http://127.0.0.1:${http.address.port}/api/"
    val v2Url = "${v1Url}v2/"

    init {
        (campaigns + templates + leads + followups + attempts + notifications).forEach(::touch)
        http.createContext("/api/") { ex ->
            try { answer(ex) } finally { ex.close() }
        }
        http.start()
    }

    /** Sets the properties the app's Retrofit clients take their base URLs from. */
    fun pointApp() {
        System.setProperty("callertracker.api.v2.url", v2Url)
        System.setProperty("callertracker.api.v1.url", v1Url)
    }

    fun stop() = http.stop(0)

    /** Ends every session: each token issued so far gets 401 from now on. */
    @Synchronized
    fun revokeTokens() = tokens.clear()

    /** Changes lead [id] on the server's side, as the team's admin would; the next sync brings it. */
    @Synchronized
    fun updateLead(id: Long, changes: Map<String, Any?>) {
        val lead = leads.first { it["id"] == id }
        lead.putAll(load(changes, null) as Row)
        touch(lead)
    }

    // ─── HTTP ────────────────────────────────────────────────────────────────

    private fun answer(ex: HttpExchange) {
        val (code, body) = synchronized(this) {
            try { route(ex) } catch (e: RuntimeException) { fail(400, "bad request: ${e.message}") }
        }
        val bytes = JSON.toJson(body).toByteArray()
        ex.responseHeaders.add("Content-Type", "application/json; charset=UTF-8")
        ex.sendResponseHeaders(code, bytes.size.toLong())
        ex.responseBody.write(bytes)
    }

    private fun route(ex: HttpExchange): Reply {
        val text = ex.requestBody.readBytes().decodeToString()
        val body = if (text.isBlank()) mutableMapOf() else load(JSON.fromJson(text), null) as Row
        val query = ex.requestURI.rawQuery.orEmpty().split('&').filter { '=' in it }
            .associate { it.substringBefore('=') to URLDecoder.decode(it.substringAfter('='), Charsets.UTF_8) }
        if (ex.requestURI.path.removePrefix("/api/") in failing) return fail(503, "unavailable")
        val name = ex.requestURI.path.removePrefix("/api/").removePrefix("v2/")
        when (name) {
            "login.php" -> return login(body)
            "invite_login.php" -> return inviteLogin(body)
        }
        val user = tokens[ex.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ")]
            ?: return fail(401, "unauthorized")
        return when (name) {
            "sync.php" -> sync(user, query["since"])
            "queue.php" -> queue(user)
            "leads.php" -> ok("leads" to visible(user))
            "lead_context.php" -> leadContext(user, query["id"]?.toLong())
            "lock.php" -> lock(user, body)
            "attempts.php" -> uploadAttempts(user, rows(body["attempts"]))
            "followup_snooze.php" -> snooze(user, rows(body["snoozes"]))
            "activity.php" -> store(activities, user, rows(body["activities"]))
            "events.php" -> store(events, user, rows(body["events"]))
            "notifications_read.php" -> markRead(user, rows(body["notifications"]))
            "heartbeat.php" -> heartbeat(user, body)
            "ping.php" -> ok()
            else -> fail(404, "no such endpoint")
        }
    }

    private fun ok(vararg fields: Pair<String, Any?>): Reply =
        200 to mapOf("ok" to true, "server_time" to iso(tick()), "config_version" to config["config_version"], *fields)

    private fun fail(code: Int, error: String, vararg fields: Pair<String, Any?>): Reply =
        code to mapOf("ok" to false, "error" to error, *fields)

    /** Answers a batch: [apply] takes one item and gives null, or the reason it is refused. */
    private fun batch(items: List<Row>, apply: (Row) -> String?): Reply {
        val verdicts = items.filter { it["uuid"] is String }.map { it["uuid"] to apply(it) }
        return ok(
            "accepted" to verdicts.filter { it.second == null }.map { it.first },
            "rejected" to verdicts.filter { it.second != null }.map { (uuid, reason) -> mapOf("uuid" to uuid, "reason" to reason) },
        )
    }

    // ─── Sign-in ─────────────────────────────────────────────────────────────

    private fun login(body: Row): Reply {
        val user = users.firstOrNull { it["username"] == body["username"] && it["password"] == body["password"] }
            ?: return fail(401, "invalid credentials")
        return signIn(user, body)
    }

    /** Redeems a one-time invite: a used or unknown one gets 401. */
    private fun inviteLogin(body: Row): Reply {
        val invite = invites.firstOrNull { it["token"] == body["invite_token"] && it["redeemed_at"] == null }
            ?: return fail(401, "invite invalid or already used")
        invite["redeemed_at"] = iso(tick())
        invite["device_id"] = body["device_id"]
        return signIn(users.first { it["id"] == invite["user_id"] }, body)
    }

    private fun signIn(user: Row, body: Row): Reply {
        val token = UUID.randomUUID().toString()
        tokens[token] = user
        body["fcm_token"]?.let { user["fcm_token"] = it }
        return ok(
            "token" to token,
            "user" to user - setOf("password", "fcm_token"),
            "config" to config + mapOf("campaigns" to campaigns, "note_templates" to templates),
            "config_etag" to "v${config["config_version"]}",
            "fcm" to fcm(user),
            "wipe" to wipe(user),
        )
    }

    private fun wipe(user: Row) = wipes[user["id"] as Long].let { mapOf("armed" to (it != null), "reason" to it) }

    private fun fcm(user: Row) =
        mapOf("registered" to (user["fcm_token"] != null), "reason" to if (user["fcm_token"] == null) "no_token" else null)

    private fun heartbeat(user: Row, body: Row): Reply {
        heartbeats[user["id"] as Long] = body
        body["fcm_token"]?.let { user["fcm_token"] = it }
        return ok("accepted" to listOfNotNull(body["uuid"]), "fcm" to fcm(user), "user_id" to user["id"],
            "last_seen_at" to iso(System.currentTimeMillis()))
    }

    // ─── Reads ───────────────────────────────────────────────────────────────

    private fun visible(user: Row) = leads.filter { it["owner_id"] == null || it["owner_id"] == user["id"] }

    private fun followupsOf(user: Row): List<Row> {
        val ids = visible(user).map { it["id"] }.toSet()
        return followups.filter { it["lead_id"] in ids }
    }

    /** Everything the caller sees that changed after [since], or all of it when absent. */
    private fun sync(user: Row, since: String?): Reply {
        val after = since?.let(::millis) ?: Long.MIN_VALUE
        fun List<Row>.changed() = filter { millis(it["updated_at"])!! > after }
        val ids = visible(user).map { it["id"] }.toSet()
        return ok(
            "leads" to visible(user).changed(),
            "followups" to followupsOf(user).changed(),
            "attempts" to attempts.filter { it["lead_id"] in ids }.changed(),
            "notifications" to notifications.filter { it["user_id"] == user["id"] }.changed(),
            "campaigns" to campaigns.changed(),
            "note_templates" to templates.changed(),
            "pack" to config["pack"],
            "calendar" to config["calendar"],
            "dead_man_days" to config["dead_man_days"],
            "talk_target_min" to config["talk_target_min"],
            "my_figures" to figures(user),
            "wipe" to wipe(user),
        )
    }

    /**
     * The caller's own figures as the team's ERP keeps them, for today and this month (in the
     * calendar's zone): follow-ups due (visits planned), connected calls (visits done) and
     * conversions (orders). The arena ranks the callers by this month's connected calls.
     */
    private fun figures(user: Row): Map<String, Any?> {
        val today = ZonedDateTime.now(zone).truncatedTo(ChronoUnit.DAYS)
        val month = today.withDayOfMonth(1)
        fun period(of: Row, from: ZonedDateTime, to: ZonedDateTime): Map<String, Int> {
            val span = from.toInstant().toEpochMilli() until to.toInstant().toEpochMilli()
            val calls = attempts.filter { it["caller_name"] == of["name"] && millis(it["started_at"])!! in span }
            return mapOf(
                "visits_planned" to followups.count { it["agent_id"] == of["id"] && millis(it["due_at"])!! in span },
                "visits_done" to calls.count { (it["duration_sec"] as Long? ?: 0L) > 0 },
                "orders" to calls.count { it["disposition"] == "converted" },
            )
        }
        fun points(of: Row) = period(of, month, month.plusMonths(1)).getValue("visits_done")
        return mapOf(
            "today" to period(user, today, today.plusDays(1)),
            "month" to period(user, month, month.plusMonths(1)),
            "as_of" to iso(System.currentTimeMillis()),
            "arena" to mapOf("rank" to 1 + users.count { points(it) > points(user) }, "of" to users.size, "points" to points(user)),
        )
    }

    private fun queue(user: Row): Reply {
        val now = System.currentTimeMillis()
        val entries = visible(user).mapNotNull { entry(it, user, now) }
            .sortedWith(compareBy({ it["bucket"] as Int }, { millis(it["due_at"]) ?: Long.MAX_VALUE },
                { -((it["lead"] as Row)["priority"] as Long? ?: 0L) }))
        entries.forEachIndexed { i, e -> e["position"] = i }
        return ok(
            "queue" to entries,
            "buckets" to BUCKETS.map { (b, label) -> mapOf("bucket" to b, "label" to label, "count" to entries.count { it["bucket"] == b }) },
            "count" to entries.size,
            "has_more" to false,
        )
    }

    private fun entry(lead: Row, user: Row, now: Long): Row? {
        if (lead["status"] in FINISHED) return null
        val due = pendingFollowup(lead)?.let { millis(it["due_at"]) }
        val bucket = when {
            due == null -> if ((lead["attempt_count"] as Long? ?: 0L) == 0L) 3 else 4
            due < now -> 1
            due <= now + HOUR -> 2
            due <= now + 24 * HOUR -> 5
            else -> return null
        }
        return mutableMapOf("lead_id" to lead["id"], "bucket" to bucket, "bucket_label" to BUCKETS[bucket],
            "due_at" to due?.let(::iso), "callable" to callable(lead, user, now), "lead" to lead)
    }

    private fun leadContext(user: Row, id: Long?): Reply {
        val lead = visible(user).firstOrNull { it["id"] == id } ?: return fail(404, "no such lead")
        val timeline = attempts.filter { it["lead_id"] == id }.sortedByDescending { millis(it["started_at"]) }
        val connected = timeline.filter { (it["duration_sec"] as Long? ?: 0L) > 0 }
        val note = timeline.firstOrNull { !(it["notes"] as String?).isNullOrBlank() }
        val campaign = campaignOf(lead)
        val bestHour = connected.groupingBy { Instant.ofEpochMilli(millis(it["started_at"])!!).atZone(zone).hour }
            .eachCount().maxByOrNull { it.value }?.key
        return ok(
            "lead" to lead,
            "last_note" to note?.let {
                mapOf("text" to it["notes"], "at" to it["started_at"], "disposition" to it["disposition"], "caller_name" to it["caller_name"])
            },
            "followup" to pendingFollowup(lead),
            "attempt_summary" to mapOf("total" to timeline.size, "connected" to connected.size,
                "first_attempt_at" to timeline.lastOrNull()?.get("started_at"),
                "last_attempt_at" to timeline.firstOrNull()?.get("started_at"),
                "last_disposition" to timeline.firstOrNull()?.get("disposition")),
            "best_time_to_reach" to bestHour?.let { "%02d:00-%02d:00".format(it, (it + 1) % 24) },
            "timeline" to timeline,
            "custom" to lead["custom"],
            "campaign" to campaign,
            "script" to campaign?.get("script"),
            "callable" to callable(lead, user, System.currentTimeMillis()),
        )
    }

    private fun campaignOf(lead: Row) = campaigns.firstOrNull { it["id"] == lead["campaign_id"] }

    private fun pendingFollowup(lead: Row) =
        followups.filter { it["lead_id"] == lead["id"] && it["status"] == "pending" }.minByOrNull { millis(it["due_at"])!! }

    /** Whether [user] may dial the lead now, and if not why and from when. */
    private fun callable(lead: Row, user: Row, now: Long): Map<String, Any?> {
        val campaign = campaignOf(lead)
        val max = campaign?.get("max_attempts") as Long?
        val coolsAt = (campaign?.get("cooldown_minutes") as Long?)?.let { m -> millis(lead["last_attempt_at"])?.plus(m * 60_000) }
        val lockedUntil = heldByOther(lead, user, now)
        val (reason, after) = when {
            lead["status"] == "dnc" -> "dnc" to null
            lead["status"] in FINISHED -> "terminal_status" to null
            lockedUntil != null -> "locked" to lockedUntil
            max != null && (lead["attempt_count"] as Long? ?: 0L) >= max -> "max_attempts" to null
            coolsAt != null && coolsAt > now -> "cooldown" to coolsAt
            else -> "outside_calling_window" to (windowOpensAt(campaign, now) ?: return mapOf("allowed" to true))
        }
        return mapOf("allowed" to false, "reason" to reason, "callable_after" to after?.let(::iso))
    }

    /** When the campaign's calling window next opens, or null while it is open (or it has none). */
    private fun windowOpensAt(campaign: Row?, now: Long): Long? {
        val start = (campaign?.get("call_window_start") as String?)?.let(LocalTime::parse) ?: return null
        val end = (campaign["call_window_end"] as String?)?.let(LocalTime::parse) ?: return null
        val local = Instant.ofEpochMilli(now).atZone((campaign["timezone"] as String?)?.let(ZoneId::of) ?: zone)
        val t = local.toLocalTime()
        if (start == end || (if (start < end) t >= start && t < end else t >= start || t < end)) return null
        val today = local.with(start).toInstant().toEpochMilli()
        return if (today > now) today else local.with(start).plusDays(1).toInstant().toEpochMilli()
    }

    /** Until when another caller holds the lead's lock; null when it is free or [user]'s own. */
    private fun heldByOther(lead: Row, user: Row, now: Long): Long? =
        millis(lead["locked_until"])?.takeIf { it > now && (lead["locked_by"] as String?)?.toLongOrNull() != user["id"] }

    // ─── Writes ──────────────────────────────────────────────────────────────

    /** One caller at a time: another caller's live lock gets 409 naming the holder. */
    private fun lock(user: Row, body: Row): Reply {
        val lead = visible(user).firstOrNull { it["id"] == body["lead_id"] } ?: return fail(404, "no such lead")
        val now = System.currentTimeMillis()
        heldByOther(lead, user, now)?.let { until ->
            return fail(409, "locked", "lead_id" to lead["id"], "locked_until" to iso(until), "retry_after_sec" to (until - now) / 1000,
                "locked_by" to mapOf("id" to (lead["locked_by"] as String).toLong(), "name" to lead["locked_by_name"]))
        }
        when (body["action"]) {
            "acquire", "extend" -> lead.putAll(mapOf("locked_by" to user["id"].toString(), "locked_by_name" to user["name"],
                "locked_until" to iso(now + (body["ttl_sec"] as Long? ?: 900L) * 1000)))
            "release" -> lead.keys.removeAll(listOf("locked_by", "locked_by_name", "locked_until"))
            else -> return fail(400, "unknown action ${body["action"]}")
        }
        touch(lead)
        return ok("accepted" to listOfNotNull(body["uuid"]), "lead_id" to lead["id"], "locked_until" to lead["locked_until"],
            "locked_by" to lead["locked_by"]?.let { mapOf("id" to user["id"], "name" to user["name"]) })
    }

    /**
     * Stores each attempt once (by uuid), closes the lead's pending follow-ups, opens the one the
     * attempt asks for and moves the lead on. A practice call is only stored.
     */
    private fun uploadAttempts(user: Row, items: List<Row>): Reply {
        items.firstOrNull { it["uuid"] in poisonAttempts }?.let { return fail(422, "attempt ${it["uuid"]} refused") }
        return batch(items) { a ->
            val lead = visible(user).firstOrNull { it["id"] == a["lead_id"] }
            when {
                attempts.any { it["uuid"] == a["uuid"] } -> null
                lead == null -> "unknown_lead"
                a["disposition"] == null || !isTime(a["started_at"]) || (a["followup_at"] != null && !isTime(a["followup_at"])) -> "invalid"
                else -> {
                    record(a, lead, user)
                    null
                }
            }
        }
    }

    private fun record(a: Row, lead: Row, user: Row) {
        attempts += a.apply { put("id", ++nextId); put("caller_name", user["name"]); put("agent_id", user["id"]); touch(this) }
        if (a["is_practice"] == true) return
        followups.filter { it["lead_id"] == lead["id"] && it["status"] == "pending" }.forEach {
            it["status"] = "done"
            it["completed_at"] = a["started_at"]
            touch(it)
        }
        a["followup_at"]?.let { due ->
            followups += mutableMapOf<String, Any?>("uuid" to UUID.randomUUID().toString(), "id" to ++nextId,
                "lead_id" to lead["id"], "agent_id" to user["id"], "attempt_uuid" to a["uuid"], "due_at" to due,
                "note" to a["notes"], "status" to "pending", "created_at" to iso(System.currentTimeMillis())).also(::touch)
        }
        lead["attempt_count"] = (lead["attempt_count"] as Long? ?: 0L) + 1
        lead["last_attempt_at"] = a["started_at"]
        lead["next_action_at"] = a["followup_at"]
        rows(config["dispositions"]).firstOrNull { it["value"] == a["disposition"] }?.get("lead_status")?.let { lead["status"] = it }
        touch(lead)
    }

    /** Moves each follow-up to the given due time, or [snooze_minutes] past its due time (or now, if later). */
    private fun snooze(user: Row, items: List<Row>): Reply = batch(items) { s ->
        val followup = followupsOf(user).firstOrNull {
            (s["followup_uuid"] != null && it["uuid"] == s["followup_uuid"]) || (s["followup_id"] != null && it["id"] == s["followup_id"])
        } ?: return@batch "unknown_followup"
        if (s["due_at"] != null && !isTime(s["due_at"])) return@batch "invalid"
        followup["due_at"] = s["due_at"]
            ?: iso(maxOf(millis(followup["due_at"])!!, System.currentTimeMillis()) + (s["snooze_minutes"] as Long? ?: 0L) * 60_000)
        touch(followup)
        null
    }

    private fun markRead(user: Row, items: List<Row>): Reply = batch(items) { r ->
        val note = notifications.firstOrNull { it["uuid"] == r["uuid"] && it["user_id"] == user["id"] } ?: return@batch "unknown_notification"
        note["read_at"] = r["read_at"]
        touch(note)
        null
    }

    /** Keeps activities and events by uuid, so a resent one is stored once. */
    private fun store(into: MutableMap<String, Row>, user: Row, items: List<Row>): Reply = batch(items) {
        into[it["uuid"] as String] = it.apply { put("user_id", user["id"]) }
        null
    }

    // ─── Time and JSON ───────────────────────────────────────────────────────

    /** Milliseconds that rise on every call, so each change and each server_time is distinct. */
    private fun tick(): Long {
        clock = maxOf(System.currentTimeMillis(), clock + 1)
        return clock
    }

    private fun touch(row: Row) {
        row["updated_at"] = iso(tick())
    }

    private fun iso(ms: Long) = Instant.ofEpochMilli(ms).toString()

    private fun millis(value: Any?) = (value as String?)?.let { OffsetDateTime.parse(it).toInstant().toEpochMilli() }

    private fun isTime(value: Any?) = runCatching { millis(value) != null }.getOrDefault(false)

    companion object {
        private const val HOUR = 3_600_000L
        private val FINISHED = setOf("converted", "not_interested", "wrong_number", "dnc", "closed")
        private val BUCKETS = mapOf(1 to "Overdue follow-up", 2 to "Due follow-up", 3 to "Fresh lead", 4 to "Retry", 5 to "Later today")
        private val JSON = Moshi.Builder().build().adapter(Any::class.java)
        private val TOKEN = Regex("@(now|time|date)(?:([+-]\\d+)([mhd]))?")

        /** Starts a server holding [seed] (run from the project's root, as Maven does). */
        fun start(seed: File = File("stubs/seed.json")): StandInServer {
            val raw = JSON.fromJson(seed.readText()) as Map<String, Any?>
            val zone = ZoneId.of(((raw["config"] as Map<*, *>)["calendar"] as Map<*, *>)["tz"] as String)
            return StandInServer(load(raw, ZonedDateTime.now(zone).truncatedTo(ChronoUnit.SECONDS)) as Map<String, Any?>, zone)
        }

        private fun rows(list: Any?): MutableList<Row> = (list as List<Row>?).orEmpty().toMutableList()

        /**
         * Mutable copy of a JSON tree with whole numbers as Long; with [start] it also reads the
         * seed's "@now±N{m,h,d}" (ISO-8601), "@time…" (HH:mm) and "@date…" (yyyy-MM-dd) strings.
         */
        private fun load(value: Any?, start: ZonedDateTime?): Any? = when (value) {
            is Map<*, *> -> value.entries.associateTo(LinkedHashMap<String, Any?>()) { (k, v) -> k.toString() to load(v, start) }
            is List<*> -> value.mapTo(ArrayList()) { load(it, start) }
            is Double -> if (value % 1.0 == 0.0) value.toLong() else value
            is Int -> value.toLong()
            is String -> TOKEN.matchEntire(value)?.takeIf { start != null }?.destructured?.let { (kind, n, unit) ->
                val t = if (n.isEmpty()) start!! else start!!.plus(n.toLong(), mapOf("m" to ChronoUnit.MINUTES, "h" to ChronoUnit.HOURS, "d" to ChronoUnit.DAYS).getValue(unit))
                when (kind) {
                    "now" -> t.toInstant().toString()
                    "time" -> t.format(DateTimeFormatter.ofPattern("HH:mm"))
                    else -> t.toLocalDate().toString()
                }
            } ?: value
            else -> value
        }
    }
}

/** One JSON object as Moshi reads it: the stand-in keeps its data in this form. */
typealias Row = MutableMap<String, Any?>

private typealias Reply = Pair<Int, Map<String, Any?>>
