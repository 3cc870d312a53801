package fr.solnenor.ecole

import android.content.Context
import android.os.Build
import androidx.compose.runtime.mutableIntStateOf
import androidx.core.content.edit
import java.net.HttpURLConnection
import java.net.URL
import java.security.MessageDigest
import java.security.SecureRandom
import java.time.LocalDate
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import org.json.JSONArray
import org.json.JSONObject

/**
 * Reports the tablet's progress to the panel and applies the panel's answer
 * (settings, update offer, school pack, family data and commands).
 */
object Sync {

    const val URL_SYNC = "https://panel.example/panel/api.php?action=learn_sync"

    /**
     * SupervisorJob keeps one failed launch from cancelling the scope for later reports.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    /** One single report at a time. */
    internal val lock = Mutex()

    /** Incremented each time a panel answer has been processed. */
    val changes = mutableIntStateOf(0)

    /** Incremented each time a backup sent by the panel has been restored. */
    val restored = mutableIntStateOf(0)

    /** Largest backup (in characters) that is sent to the panel. */
    private const val MAX_BACKUP = 250_000

    /**
     * Always returns 64 lowercase hex characters.
     */
    private fun sha(s: String): String =
        MessageDigest.getInstance("SHA-256").digest(s.toByteArray())
            .joinToString("") { "%02x".format(it) }

    internal fun prefs(ctx: Context) = ctx.getSharedPreferences("yooz_sync", Context.MODE_PRIVATE)

    private fun hex(n: Int): String =
        ByteArray(n).also { SecureRandom().nextBytes(it) }
            .joinToString("") { "%02x".format(it) }

    /** The tablet id and its key, generated once and kept. */
    private fun ids(ctx: Context): Pair<String, String> {
        val p = prefs(ctx)
        // Generated on first use and then reused. hex(8) gives 16 hex characters and hex(16) gives
        // 32.
        val tablet = p.getString("tablet", null) ?: hex(8).also {
            p.edit { putString("tablet", it) }
        }
        val key = p.getString("key", null) ?: hex(16).also {
            p.edit { putString("key", it) }
        }
        return tablet to key
    }

    /**
     * Returns an empty string until body() has created the ids.
     */
    fun key(ctx: Context): String = prefs(ctx).getString("key", "") ?: ""
    fun tablet(ctx: Context): String = prefs(ctx).getString("tablet", "") ?: ""

    /** Question settings last received from the panel. */
    fun askAllowed(ctx: Context): Boolean = prefs(ctx).getBoolean("ask_on", true)

    fun askPanelPerDay(ctx: Context): Int = prefs(ctx).getInt("ask_per_day", 0)

    fun askQdj(ctx: Context): Boolean = prefs(ctx).getBoolean("ask_qdj", false)

    /** Whether the panel has switched the room on. */
    fun roomAllowed(ctx: Context): Boolean = prefs(ctx).getBoolean("room_on", false)
    fun state(ctx: Context): String = prefs(ctx).getString("state", "") ?: ""

    /** Time of the last report the panel accepted. */
    fun lastSent(ctx: Context): Long = prefs(ctx).getLong("sent_at", 0L)

    /** The version code last confirmed by the panel (0 = none yet). */
    fun reportedCode(ctx: Context): Long = prefs(ctx).getLong("sent_code", 0L)

    /**
     * Sends a report in the background, unless this build's code is already known
     * to the panel and the last attempt is less than [minGapMs] old.
     */
    fun later(ctx: Context, minGapMs: Long = 600_000) {
        val app = ctx.applicationContext
        scope.launch {
            lock.withLock {
                val p = prefs(app)
                val done = p.getLong("sent_code", 0L) == AutoUpdate.ownCode(app)
                val tried = System.currentTimeMillis() - p.getLong("tried_at", 0L) >= minGapMs
                // A build whose code the panel has not confirmed is sent on every call. Otherwise
                // sends are spaced by minGapMs, which defaults to 600_000 ms, or 10 minutes.
                if (!done || tried) {
                    // Stamp the attempt before sending, whatever its outcome.
                    p.edit { putLong("tried_at", System.currentTimeMillis()) }
                    // Failures are swallowed here, and tried_at still holds back the next attempt.
                    runCatching { send(app) }
                }
            }
        }
    }

    /** Immediate send (waits for a send in progress to finish). */
    fun sendNow(ctx: Context): Result<Unit> = runBlocking {
        // Blocks the calling thread until any running report and this one are done. Errors come
        // back inside the Result.
        lock.withLock { runCatching { send(ctx.applicationContext) } }
    }

    /**
     * Builds the request body, with the fingerprints of the backups it carries,
     * by kid id.
     */
    fun body(ctx: Context, store: Store): Pair<JSONObject, Map<String, String>> {
        val (tablet, key) = ids(ctx)
        val p = prefs(ctx)
        val body = payload(ctx, store).apply {
            put("action", "learn_sync")
            put("tablet", tablet)
            put("key", key)
            put("version_code", AutoUpdate.ownCode(ctx))
            put("upd", AutoUpdate.status(ctx))
            // Only whether a parent code is set, never the code itself.
            put("code", store.hasParentCode())
            put("ack", p.getString("cmd_done", "") ?: "")
            put("pack_v", SchoolPack.version(ctx))
        }
        Family.syncBody(store, body)
        val sent = mutableMapOf<String, String>()
        // Backups only go out once the panel state is "ok", and only when they
        // changed since the last one the panel confirmed.
        if (p.getString("state", "") == "ok") {
            val bk = JSONObject()
            for (kid in KIDS) {
                val js = store.export(kid).toString()
                val s = sha(js)
                // Lengths from 3 up skip an empty export such as "{}" (2 characters). Exports over
                // MAX_BACKUP are never sent. An unchanged fingerprint means the panel already
                // holds this backup.
                if (js.length in 3..MAX_BACKUP && s != p.getString("backup_${kid.id}", "")) {
                    // The fingerprint is kept only for this exchange. handle stores it if the
                    // panel answers backup_ok.
                    bk.put(kid.id, JSONObject(js)); sent[kid.id] = s
                }
            }
            // "backup" is omitted when no kid's export changed.
            if (bk.length() > 0) body.put("backup", bk)
        }
        return body to sent
    }

    /**
     * Applies one panel answer. [sent] holds the fingerprints of the backups sent in
     * this exchange; they are only stored when the panel confirms them (backup_ok).
     */
    fun handle(
        ctx: Context,
        store: Store,
        j: JSONObject,
        sent: Map<String, String> = emptyMap(),
        body: JSONObject? = null
    ) {
        val p = prefs(ctx)
        // All writes in this block are applied together when it ends. Reads of p inside it, such
        // as cmd_done, still see the values from before this answer.
        p.edit {
        if (j.optBoolean("ok")) {
            putString("state", j.optString("state"))
            putLong("sent_at", System.currentTimeMillis())
            // The code the panel now knows about.
            body?.optLong("version_code", 0L)?.takeIf { it > 0 }?.let {
                putLong("sent_code", it)
            }
            AutoUpdate.keepOffer(ctx, j.optJSONObject("update"))
            Family.handle(store, j, body)
            // Question settings as chosen on the panel.
            j.optJSONObject("ask")?.let { a ->
                putBoolean("ask_on", a.optBoolean("on", true))
                putInt("ask_per_day", a.optInt("per_day", 0))
                putBoolean("ask_qdj", a.optBoolean("qdj", false))
            }
            // A missing "room" object turns the room off, while a missing "ask" object leaves the
            // question settings as they were.
            putBoolean("room_on", j.optJSONObject("room")?.optBoolean("on", false) ?: false)
            // Fingerprints of the backups the panel confirmed.
            if (j.optBoolean("backup_ok")) {
                for ((kidId, s) in sent) putString("backup_$kidId", s)
            }
            j.optJSONObject("pack")?.let { pk ->
                if (SchoolPack.receive(ctx, store, pk))
                    changes.intValue++
            }
            // One panel command per number: clear the parent code and/or restore a backup.
            j.optJSONObject("cmd")?.let { c ->
                val n = c.optString("n")
                // The panel may resend the same command, so one is acted on only when its number
                // differs from the last one run. That number is stored even if the restore found
                // no kid or imported nothing, and it goes back to the panel as "ack".
                if (n.isNotEmpty() && n != p.getString("cmd_done", "")) {
                    if (c.optBoolean("clear_code")) store.setParentCode("")
                    c.optJSONObject("restore")?.let { rs ->
                        val kd = KIDS.find { it.id == rs.optString("kid") }
                        val data = rs.optJSONObject("data")
                        if (kd != null && data != null && store.import(kd, data) > 0)
                            restored.intValue++
                    }
                    putString("cmd_done", n)
                }
            }
        } else if (j.optString("error") == "too_many") {
            putString("state", "busy")
        }
        }
        // Observers are notified after every answer, successful or not.
        changes.intValue++
    }

    /**
     * Adds the pending crash and exit reports to [body] and returns how many of each
     * were added. They are only dropped once the panel has accepted them.
     */
    fun addReports(ctx: Context, body: JSONObject): Pair<Int, Int> {
        // A failing collect must not stop the reports already pending from being sent.
        runCatching { ExitLog.collect(ctx) }
        val crashes = CrashLog.pending(ctx)
        val exits = ExitLog.pending(ctx)
        // "crashes" is always present, even when empty, but "exits" is only added when there is at
        // least one.
        body.put("crashes", crashes)
        if (exits.length() > 0) body.put("exits", exits)
        return crashes.length() to exits.length()
    }

    internal fun send(ctx: Context) {
        val store = Store(ctx)
        val (body, sent) = body(ctx, store)  // sent: backup fingerprints
        val (ncrash, nexit) = addReports(ctx, body)
        val conn = URL(URL_SYNC).openConnection() as HttpURLConnection
        conn.connectTimeout = 10_000; conn.readTimeout = 20_000
        conn.requestMethod = "POST"; conn.doOutput = true
        conn.setRequestProperty("Content-Type", "application/json; charset=utf-8")
        conn.setRequestProperty("User-Agent", "EcoleLearning")
        conn.outputStream.use { it.write(body.toString().toByteArray()) }
        // Error statuses are read too, so a JSON error such as "too_many" can still be handled.
        val text = (if (conn.responseCode < 400) conn.inputStream else conn.errorStream)
            ?.bufferedReader()?.use { it.readText() }.orEmpty()
        // Unreadable text changes nothing, and the crash and exit reports stay pending for the
        // next send.
        val j = runCatching { JSONObject(text) }.getOrNull() ?: return
        handle(ctx, store, j, sent, body)
        // Reports accepted by the panel can be dropped.
        if (j.optBoolean("ok") && ncrash > 0) CrashLog.sent(ctx, ncrash)
        if (j.optBoolean("ok") && nexit > 0) ExitLog.sent(ctx, nexit)

    }

    fun payload(ctx: Context, store: Store): JSONObject {
        val content = Content.get(ctx)
        val kids = JSONArray()
        for (kid in KIDS) {
            val lessons = JSONArray()
            for (l in content.lessonsFor(store.level(kid)) + content.languagesFor(store.level(kid))) {
                lessons.put(JSONArray().put(l.id).put(l.title)
                    .put(content.subjects[l.subject]?.name ?: l.subject).put(l.theme ?: "")
                    .put(store.stars(kid, l.id)).put(store.lessonAt(kid, l.id)))
            }
            val days = JSONObject()
            for ((d, v) in store.days(kid)) days.put(d, JSONArray().put(v[0]).put(v[1]).put(v[2]))
            val fam = JSONObject()
            for ((f, a) in store.familySeconds(kid)) fam.put(f, JSONArray(a.toList()))
            val ski = Coach.skills(kid).associateBy { it.id }
            // Readable title of a lesson id.
            fun lname(lid: String): String = when {
                lid == "dictee" -> "Dictée"
                // "coach-" is 6 characters long, so "coach-abc" looks up skill "abc". Unknown
                // skills fall back to "calcul".
                lid.startsWith("coach-") -> "Entraînement : ${ski[lid.substring(6)]?.name ?: "calcul"}"
                else -> content.lesson(lid)?.title ?: lid
            }
            val errors = JSONArray()
            // Only the last 80 errors are sent, with their texts cut to 300 or 200 characters. The
            // time is divided by 1000, so 12_345_000 becomes 12_345.
            for (e in store.errors(kid).takeLast(80)) errors.put(JSONObject()
                .put("l", e.lesson).put("lt", lname(e.lesson))
                .put("p", e.prompt.take(300)).put("g", e.given.take(200))
                .put("e", e.expected.take(200)).put("t", e.time / 1000))
            val writings = JSONArray()
            for (w in store.writings(kid).takeLast(15)) writings.put(JSONObject()
                .put("lt", lname(w.lesson)).put("p", w.prompt.take(300))
                .put("x", w.text.take(2000)).put("t", w.time / 1000))
            // Coach skills, French topics, dictation and reading aloud, each with its own label.
            val coach = JSONArray()
            fun topic(skill: String, label: String) {
                // Skills with no attempts are left out.
                if (store.attempts(kid, skill) > 0)
                    coach.put(JSONArray().put(label).put(store.history(kid, skill))
                        .put(store.attempts(kid, skill)))
            }
            for (s in Coach.skills(kid)) topic(s.id, s.name)
            for (t in FrenchCoach.topics(kid, store, content, true))
                topic(t.skill, "Français : ${t.lesson.title}")
            topic("dictee", "Dictée")
            topic("lecture", "Lecture à voix haute")
            val extra = JSONObject()
                .put("games", listOf("sudoku", "suite", "memory").sumOf { store.wins(kid, it) })
                .put("code", store.codeTotal(kid))
                .put("drawings", store.drawings(kid).size)
                .put("stories", store.storiesRead(kid))
                .put("experiments", store.experiments(kid).size)
                .put("missions", store.missionsDone(kid))
                .put("streak", store.streak(kid))
                .put("missions_week", store.missionsWeek(kid))
                .put("stars_free", store.freeStars(kid)).put("tables", store.tablesRecord(kid))
                .put("cards", Cards.owned(store, kid, ctx))
                .put("cards_gold", Cards.gold(store, kid, ctx))
                .put("match_wins", store.matchWins(kid))
            Family.teamExtra(store, kid, extra)
            val evals = JSONArray()
            for (e in store.activeEvals(kid)) {
                // Epoch day 0 is written as "1970-01-01".
                evals.put(JSONObject().put("t", e.title).put("d", LocalDate.ofEpochDay(e.day).toString())
                    .put("l", JSONArray(e.lessons.mapNotNull { content.lesson(it)?.title })))
            }
            // Lessons passed and failed in the last review, if any.
            val cap6 = store.cap6(kid)
            // Reading fluency history.
            val lu = store.fluenceHistory(kid)
            // With no history, "read" is left out of the child's entry.
            val read = if (lu.isEmpty()) null else JSONObject()
                .put("n", lu.size).put("last", lu.last().wpm).put("acc", lu.last().acc)
                .put("best", lu.maxOf { it.wpm }).put("at", lu.last().day)
                .put("goal", Fluence.goal(kid))
                .put("w", JSONArray(lu.takeLast(10).map { it.wpm }))
                .put("hard", JSONArray(lu.takeLast(10).flatMap { it.missed }
                    .groupingBy { it.lowercase() }.eachCount()
                    .entries.sortedByDescending { it.value }.take(10).map { it.key }))
            val childJson = JSONObject().put("kid", kid.id).put("name", kid.name)
                .put("emoji", kid.emoji).put("level", store.level(kid))
                .put("lessons", lessons).put("days", days).put("fam", fam).put("errors", errors)
                .put("writings", writings).put("coach", coach).put("extra", extra).put("evals", evals)
            // "cap6" is only added after a review has taken place.
            cap6?.let { (ok, ko) -> childJson.put("cap6", JSONObject()
                .put("at", store.cap6At(kid) / 1000)
                .put("ok", JSONArray(ok.mapNotNull { content.lesson(it)?.title }))
                .put("ko", JSONArray(ko.mapNotNull { content.lesson(it)?.title }))) }
            read?.let { childJson.put("read", it) }
            kids.put(childJson)
        }
        // Falls back to an empty string if the package info cannot be read.
        val version = runCatching {
            ctx.packageManager.getPackageInfo(ctx.packageName, 0).versionName
        }.getOrNull().orEmpty()
        // trim drops the space when one of the two fields is blank.
        return JSONObject().put("model", "${Build.MANUFACTURER} ${Build.MODEL}".trim())
            .put("version", version).put("owner", store.owner()).put("kids", kids)
    }

}
