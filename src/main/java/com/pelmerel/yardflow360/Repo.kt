/*
 * Keeps an in-memory snapshot of the server's bootstrap JSON, answers permission and yard queries
 * from it, and keeps it current. start() fills the snapshot from the local cache, launches
 * refresh(), and opens a stream loop whose events feed requestRefresh(), which merges bursts into
 * one refresh(). Each successful refresh replaces the data, rewrites the cache, raises move
 * notifications and emits "data". Writes go through mutate(): a network failure stores the request
 * in the Store outbox, and flushQueue() replays it once connectivity returns. Listeners receive
 * "data", "status", "queue" or "auth", usually on an IO thread.
 */
package com.pelmerel.yardflow360

import android.content.Context
import java.io.IOException
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Collections
import java.util.concurrent.CopyOnWriteArraySet
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import okhttp3.Request
import org.json.JSONArray
import org.json.JSONObject

/**
 * Session state + live data. Holds the bootstrap payload, outbox and the SSE connection. Emits
 * change events so activities re-render. Loads an offline cache first so the UI is never blank.
 */
class Repo(
    private val context: Context,
    val session: Session,
    private val store: Store
) {
    /**
     * SupervisorJob keeps one failing child (a refresh, a flush or the stream loop) from
     * cancelling the others. The IO dispatcher is used because every task makes blocking network
     * or store calls.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    /**
     * Only loadCache, refresh and logout assign this field. It stays null until a cache or a first
     * refresh succeeds.
     */
    @Volatile var data: JSONObject? = null; private set
    @Volatile var syncing = false
    @Volatile var online = true
    @Volatile var sseState = "Connecting"
    /**
     * Read from the store at construction and read again after each refresh, mutate fallback and
     * flush.
     */
    @Volatile var queuedCount = store.count(); private set

    /**
     * The copy-on-write set lets emit iterate while other threads add or remove listeners. The
     * same lambda instance is kept only once.
     */
    private val listeners = CopyOnWriteArraySet<(String) -> Unit>()
    fun addListener(listener: (String) -> Unit) { listeners.add(listener) }
    fun removeListener(listener: (String) -> Unit) { listeners.remove(listener) }
    private fun emit(kind: String) { for (l in listeners) l(kind) }

    private var sseJob: Job? = null
    private var refreshJob: Job? = null
    /** Set by an event that arrives while refreshJob runs, so the job refreshes once more. */
    @Volatile private var refreshPending = false
    /**
     * Zero makes the first requestRefresh skip waiting, because 700 - (now - 0) is negative.
     */
    @Volatile private var lastRefreshAt = 0L
    // Move notifications: track which jockey tasks the user has already been alerted about.
    private val seenTaskIds = Collections.synchronizedSet(mutableSetOf<String>())
    /**
     * Stays false until the first inspectMoves has recorded the tasks already pending.
     */
    private var baselineTasks = false

    /**
     * Returns early when data is already present, so the cache never overwrites fresher data. A
     * missing or unparsable cache leaves data null.
     */
    fun loadCache() {
        if (data != null) return
        val raw = store.loadCache("bootstrap") ?: return
        data = runCatching { JSONObject(raw) }.getOrNull()
    }

    /** Prime from cache, fetch fresh data, open the stream. */
    fun start() {
        loadCache()
        // Both the refresh and startSse return at once, so start() does not block.
        scope.launch { refresh() }
        startSse()
    }

    /**
     * Stops only the stream. A refresh or flush already running carries on.
     */
    fun stop() {
        sseJob?.cancel(); sseJob = null
        sseState = "Off"; emit("status")
    }

    suspend fun refresh(): Boolean {
        val token = session.token ?: return false
        return try {
            val raw = Api.request(session.baseUrl, token, "GET", "/api/bootstrap")
            // The body is parsed before it is cached, so a malformed response throws and the bad
            // text is never saved.
            data = JSONObject(raw)
            store.saveCache("bootstrap", raw)
            lastRefreshAt = System.currentTimeMillis()
            // Must run after data is replaced, because it reads tasks() from the new snapshot.
            inspectMoves()
            queuedCount = store.count()
            emit("data")
            true
        } catch (e: ApiException) {
            // A 401 clears the session, so later refreshes and flushes return early. Other HTTP
            // errors leave online untouched, while network or parse failures mark the client
            // offline.
            if (e.code == 401) { session.clear(); emit("auth") }
            emit("status"); false
        } catch (e: Exception) { online = false; emit("status"); false }
    }

    /** Coalesce bursty SSE events into a single refresh. */
    @Synchronized fun requestRefresh() {
        // A call made while a job is waiting is covered by that job's refresh; one made while it
        // refreshes marks a pending refresh, which the job runs after the current one.
        if (refreshJob?.isActive == true) { refreshPending = true; return }
        refreshJob = scope.launch {
            do {
                // With the last success 200 ms ago, wait is 500 ms. With 1000 ms ago, wait is -300
                // and no delay happens. lastRefreshAt changes only on success.
                val wait = 700 - (System.currentTimeMillis() - lastRefreshAt)
                if (wait > 0) delay(wait)
                refreshPending = false
                refresh()
            } while (synchronized(this@Repo) { if (!refreshPending) refreshJob = null; refreshPending })
        }
    }

    fun setConnectivity(value: Boolean) {
        val changed = online != value
        online = value
        // Only a real change emits. Going online also replays the outbox.
        if (changed) { emit("status"); if (value) scope.launch { flushQueue() } }
    }

    // ── Identity & access ────────────────────────────────────────────────────────
    fun role(): String = user()?.optString("role").orEmpty()
    fun isAdmin() = role() == "admin"
    fun user(): JSONObject? = data?.optJSONObject("user")

    fun company(): JSONObject? {
        val d = data ?: return null
        // If no company matches the user's companyId, the first company is used. An empty list
        // gives null.
        val list = d.objects("companies"); val id = user()?.optString("companyId").orEmpty()
        return list.firstOrNull { it.optString("id") == id } ?: list.firstOrNull()
    }

    fun building(): JSONObject? {
        val d = data ?: return null
        val list = d.objects("buildings"); val id = user()?.optString("buildingId").orEmpty()
        return list.firstOrNull { it.optString("id") == id } ?: list.firstOrNull()
    }

    /**
     * The list comes from the payload's top-level "permissions" array, and admins skip it in
     * canModule.
     */
    fun modules(): Set<String> = data?.strings("permissions")?.toSet() ?: emptySet()
    fun canModule(module: String) = isAdmin() || modules().contains(module)
    fun canAction(action: String): Boolean {
        if (isAdmin()) return true
        val u = user() ?: return false
        val custom = u.optJSONObject("actionPermissions") ?: u.optJSONObject("customPermissions")
        // An explicit per-user flag overrides role defaults, even when it is false.
        // "customPermissions" is consulted only when "actionPermissions" is absent.
        if (custom != null && custom.has(action)) return custom.optBoolean(action)
        val r = role()
        // The two move flags fall back to the user's flag, then the payload-wide flag, with
        // dock_sup or jockey also granting them. Every action not listed is denied.
        return when (action) {
            "canRequestMove" -> u.optBoolean("canRequestMove", data?.optBoolean("canRequestMove") == true) || r == "dock_sup"
            "canExecuteMove" -> u.optBoolean("canExecuteMove", data?.optBoolean("canExecuteMove") == true) || r == "jockey"
            "canConvertDirection", "canAssignDock", "canCompleteWork", "canVerifySafety" -> r == "dock_sup" || r == "safety" || r == "maintenance"
            "canOpenRedTag", "canReleaseRedTag" -> r == "gate" || r == "dock_sup" || r == "safety" || r == "maintenance"
            "canToggleDockMaintenance" -> r == "dock_sup" || r == "safety" || r == "maintenance"
            "canDispatch", "canManageAppointments", "canManageRuns" -> r == "gate" || r == "dock_sup"
            "canCreateMovement", "canGateReject" -> r == "gate" || r == "dock_sup"
            else -> false
        }
    }

    /** True only when the bootstrap payload carries jockey tasks. */
    fun supportsYardMoves() = data?.optJSONArray("jockeyTasks") != null

    // ── Yard operations ──────────────────────────────────────────────────────────
    fun docks(): List<JSONObject> = data?.objects("docks") ?: emptyList()
    /**
     * A movement counts as active when actualDepartureTime is blank or JSON null. The isNull check
     * matters because org.json's optString renders JSON null as the text "null".
     */
    fun movements(): List<JSONObject> =
        (data?.objects("movements") ?: emptyList()).filter { it.optString("actualDepartureTime").isBlank() || it.isNull("actualDepartureTime") }
    fun movementOnDock(dockId: String): JSONObject? = movements().firstOrNull { it.optString("dockId") == dockId }
    /**
     * Searches every movement, departed ones included, unlike the other lookups.
     */
    fun movementById(id: String): JSONObject? = data?.objects("movements")?.firstOrNull { it.optString("id") == id }
    /**
     * Only the input is trimmed, and the comparison ignores case.
     */
    fun movementByTrailer(trailer: String): JSONObject? =
        movements().firstOrNull { it.optString("trailerNumber").equals(trailer.trim(), ignoreCase = true) }
    fun tasks(): List<JSONObject> = data?.objects("jockeyTasks") ?: emptyList()
    fun carrierName(id: String): String =
        data?.objects("carriers")?.firstOrNull { it.optString("id") == id }?.optString("companyName").orEmpty()
    fun dockById(id: String): JSONObject? = docks().firstOrNull { it.optString("id") == id }
    /**
     * Input " D12" becomes "d12" and matches a dock number lowercased or a dock id compared
     * case-insensitively.
     */
    fun dockByNumber(number: String): JSONObject? {
        val n = number.trim().lowercase()
        return docks().firstOrNull { it.optString("number").lowercase() == n || it.optString("id").equals(n, ignoreCase = true) }
    }
    /** Open (PENDING/IN_PROGRESS) task touching a dock, if any. */
    fun taskForDock(dockId: String): JSONObject? = tasks().firstOrNull {
        (it.optString("status") == "PENDING" || it.optString("status") == "IN_PROGRESS") &&
            (it.optString("originDockId") == dockId || it.optString("destinationDockId") == dockId)
    }
    /**
     * A movement with a missing redTagStatus still counts as open.
     */
    fun redTagMovements(): List<JSONObject> =
        movements().filter { it.optBoolean("redTag") && it.optString("redTagStatus") != "RELEASED" }
    fun outOfServiceDocks(): List<JSONObject> = docks().filter { it.optString("status") == "OUT_OF_SERVICE" }
    /**
     * Tasks assigned to someone else are rejected unless the user is an admin. Unassigned tasks
     * pass.
     */
    fun canExecuteTask(task: JSONObject): Boolean {
        if (!canAction("canExecuteMove")) return false
        if (task.optString("status") != "PENDING") return false
        val assigned = task.optString("assignedUserId")
        if (assigned.isNotBlank() && assigned != user()?.optString("id") && !isAdmin()) return false
        return true
    }

    // ── Mutations with offline fallback ──────────────────────────────────────────
    data class PostResult(val ok: Boolean, val queued: Boolean = false, val error: String? = null, val body: String? = null)

    /**
     * On success, refresh() runs before returning, so callers see updated data. Server errors are
     * not queued. An IOException is queued and reported as ok with queued=true.
     */
    suspend fun mutate(path: String, method: String = "POST", body: JSONObject = JSONObject()): PostResult {
        val token = session.token ?: return PostResult(false, error = "Session expired.")
        return try {
            val raw = Api.request(session.baseUrl, token, method, path, body.toString())
            refresh()
            PostResult(true, body = raw)
        } catch (e: ApiException) {
            PostResult(false, error = e.message)
        } catch (e: IOException) {
            // Setting online to false pauses the stream loop and blocks flushQueue until
            // setConnectivity(true).
            store.enqueue(method, path, body.toString()); queuedCount = store.count(); online = false
            emit("queue"); emit("status")
            PostResult(true, queued = true)
        } catch (e: Exception) { PostResult(false, error = e.message ?: "Request failed.") }
    }

    fun queueCountNow(): Int { queuedCount = store.count(); emit("queue"); return queuedCount }

    /**
     * Returns without action while offline, while a flush has marked syncing, or without a token.
     */
    @Synchronized fun flushQueue() {
        if (syncing || !online) return
        val token = session.token ?: return
        syncing = true
        scope.launch {
            emit("status")
            var sent = 0
            try {
                // Items are replayed in store order. A break leaves the rest for the next flush.
                for (item in store.queued()) {
                    try {
                        Api.request(session.baseUrl, token, item.method, item.path, item.body)
                        // The item is deleted only after the server accepts it, so a failed send
                        // keeps it.
                        store.delete(item.id); sent++
                    } catch (e: ApiException) {
                        // 4xx → drop (will never succeed), except 401 and 429, which may succeed after
                        // a new sign-in or a wait; anything else → keep and stop this round
                        if (e.code in 400..499 && e.code != 401 && e.code != 429) store.delete(item.id) else break
                    } catch (e: Exception) { online = false; break }
                }
                // Refreshes only when at least one item went through.
                queuedCount = store.count(); if (sent > 0) refresh()
            } finally {
                // The finally block clears syncing even if the coroutine is cancelled or the store
                // throws.
                syncing = false; emit("queue"); emit("status")
            }
        }
    }

    // ── SSE ──────────────────────────────────────────────────────────────────────
    private fun startSse() {
        if (sseJob?.isActive == true) return
        sseJob = scope.launch {
            // The delay doubles after each pass, 2, 4, 8, 16, then 30 seconds as a cap.
            var backoff = 2_000L
            while (isActive) {
                // Losing the token ends the loop for good, and only a new startSse opens another.
                val token = session.token ?: break
                // While offline, the loop polls every 3 seconds without growing the backoff.
                if (!online) { delay(3_000); continue }
                try {
                    // "Live" is reported before the connection is actually made.
                    sseState = "Live"; emit("status")
                    // The token travels as a query parameter on the stream URL.
                    val req = Request.Builder()
                        .url("${Api.normalizeBase(session.baseUrl)}/api/stream?token=$token")
                        .header("Accept", "text/event-stream").header("Cache-Control", "no-cache").get().build()
                    Api.streamClient().newCall(req).execute().use { resp ->
                        if (!resp.isSuccessful) throw IOException("SSE ${resp.code}")
                        // Reset only once the server answers successfully.
                        backoff = 2_000
                        val source = resp.body?.source() ?: throw IOException("No stream body")
                        while (isActive) {
                            // A null line means the server closed the stream. That exits without
                            // the catch, so sseState stays "Live" until the next attempt.
                            val line = source.readUtf8Line() ?: break
                            if (line.startsWith("data:")) {
                                // The event's content is never used beyond its type. Any event
                                // other than "connected" just schedules a merged refresh.
                                val event = runCatching { JSONObject(line.substring(5).trim()) }.getOrNull()
                                if (event == null || event.optString("type") == "connected") continue
                                requestRefresh()
                            }
                        }
                    }
                } catch (e: Exception) {
                    sseState = if (online) "Reconnecting" else "Offline"; emit("status")
                }
                // Also runs after a clean close. After a reset to 2000, the loop waits 2 s and
                // backoff becomes 4000.
                delay(backoff); backoff = (backoff * 2).coerceAtMost(30_000L)
            }
        }
    }

    // ── Move alerts ──────────────────────────────────────────────────────────────
    private fun inspectMoves() {
        // The first pass records the existing backlog as seen, so starting the app raises no
        // alerts for it.
        val pending = tasks().filter { it.optString("status") == "PENDING" }
        if (!baselineTasks) {
            for (t in pending) seenTaskIds.add(t.optString("id"))
            baselineTasks = true
            return
        }
        // Users who cannot execute moves still mark tasks seen, so gaining the permission later
        // does not alert them about old tasks.
        if (!canAction("canExecuteMove")) {
            for (t in pending) seenTaskIds.add(t.optString("id"))
            return
        }
        val me = user()?.optString("id").orEmpty()
        for (t in pending) {
            val id = t.optString("id")
            // add returns false for known ids, so each task alerts at most once until logout.
            if (!seenTaskIds.add(id)) continue
            val assigned = t.optString("assignedUserId")
            // Tasks assigned to others are skipped but stay marked seen.
            if (assigned.isNotBlank() && assigned != me && !isAdmin()) continue
            val priority = t.optString("priority")
            val urgent = priority == "URGENT" || priority == "HIGH"
            val title = if (urgent) "Priority yard move" else "New yard move"
            val body = "${t.optString("requestNumber")} · ${t.optString("trailerNumber")} → ${t.optString("destinationLabel")}"
            App.instance.notifyMove(title, body, urgent)
        }
    }

    // ── Session end ──────────────────────────────────────────────────────────────
    fun logout() {
        // Resetting baselineTasks makes the next login's first refresh record the backlog instead
        // of alerting on it.
        stop(); session.clear(); data = null; seenTaskIds.clear(); baselineTasks = false
        emit("auth")
    }

    /**
     * Only a missing snapshot counts as stale. Its age is not considered.
     */
    fun isStale(): Boolean = data == null
}

// ---- JSON + formatting helpers shared by screens -----------------------------

/*
 * Small helpers that read JSON arrays leniently and format ISO-8601 instants for display,
 * returning empty or fallback values instead of throwing.
 */
fun JSONArray?.objects(): List<JSONObject> {
    if (this == null) return emptyList()
    val out = mutableListOf<JSONObject>()
    // Entries that are not JSON objects are skipped, so the result can be shorter than the array.
    for (i in 0 until length()) optJSONObject(i)?.let { out.add(it) }
    return out
}

fun JSONObject.objects(name: String): List<JSONObject> = optJSONArray(name).objects()

fun JSONObject.strings(name: String): List<String> {
    val array = optJSONArray(name) ?: return emptyList()
    return (0 until array.length()).map { array.optString(it) }
}

fun isoToLocal(iso: String?): String {
    if (iso.isNullOrBlank()) return "—"
    return try {
        val instant = Instant.parse(iso)
        // Shows the hour and minute in the device's zone; input that cannot be parsed also gives
        // the dash.
        DateTimeFormatter.ofPattern("HH:mm").withZone(ZoneId.systemDefault()).format(instant)
    } catch (_: Exception) {
        "—"
    }
}

fun minutesSince(iso: String?): Long {
    if (iso.isNullOrBlank()) return 0
    return try {
        // Integer division floors, e.g. 119,999 ms counts as 1 minute; timestamps in the future
        // clamp to 0.
        val instant = Instant.parse(iso)
        ((System.currentTimeMillis() - instant.toEpochMilli()) / 60000).coerceAtLeast(0)
    } catch (_: Exception) {
        0
    }
}

fun durationText(minutes: Long): String {
    val m = minutes.coerceAtLeast(0)
    // For example, 135 gives "2h 15m" and 45 gives "45m".
    return if (m >= 60) "${m / 60}h ${m % 60}m" else "${m}m"
}
