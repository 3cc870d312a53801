// Stand-in for the parents' panel (https://panel.example and https://school-panel.example,
// /panel/api.php), the server that commands the tablets:
// - learn_sync keeps per tablet what the app sends (its report with the kids' progress, the kids'
//   backups, crashes, exits, reactions) in target/stubs/data/tablets/<tablet>/, and answers state
//   "ok" with what the panel holds: stubs/panel.json, over which a test may lay
//   data/panel.json (every tablet) or data/tablets/<tablet>/panel.json (settings, update offer,
//   school pack, parent messages, team goal, command);
// - learn_ask answers a question from the lesson text it receives and counts the kid's questions
//   of the day against the request's cap and the panel's per_day;
// - learn_room pairs two tablets (presence, invitations, shared games), in memory.
package stubs

import com.sun.net.httpserver.HttpExchange
import org.json.JSONArray
import org.json.JSONObject
import java.io.File
import java.time.LocalDate
import java.util.concurrent.ConcurrentHashMap

object Panel {
    val HOSTS = setOf("panel.example", "school-panel.example")

    fun handle(ex: HttpExchange) {
        val body = runCatching { JSONObject(ex.requestBody.readBytes().toString(Charsets.UTF_8)) }.getOrNull()
            ?: return StubServer.send(ex, 400, err("bad_json").toString())
        val action = StubServer.query(ex)["action"] ?: body.optString("action")
        // A panel the test has set "down" drops the connection, as an unreachable server would.
        if (held(body.optString("tablet")).optBoolean("down")) return
        val (code, r) = synchronized(this) {
            when (action) {
                "learn_sync" -> sync(body)
                "learn_ask" -> ask(body)
                "learn_room" -> 200 to room(body)
                else -> 400 to err("bad_action")
            }
        }
        StubServer.send(ex, code, r.toString())
    }

    private fun err(e: String) = JSONObject().put("ok", false).put("error", e)

    /** A tablet's own folder of kept data. */
    fun tablet(id: String) = File(StubServer.data, "tablets/$id")

    /** The tablet is known (it has reported once) and gives its own key. */
    fun accepted(tablet: String, key: String) =
        tablet.matches(Regex("[0-9a-f]{16}")) && key.isNotEmpty() &&
            File(tablet(tablet), "key").let { it.isFile && it.readText() == key }

    /** The keys of every known tablet (the media server takes any of them). */
    fun keys(): Set<String> = File(StubServer.data, "tablets").listFiles().orEmpty()
        .mapNotNull { File(it, "key").takeIf { f -> f.isFile }?.readText() }.toSet()

    /** What the panel holds for [tablet]: stubs/panel.json, then a test's data/panel.json, then the tablet's own. */
    fun held(tablet: String): JSONObject {
        val o = JSONObject(File(StubServer.dir, "panel.json").readText())
        for (f in listOf(File(StubServer.data, "panel.json"), File(tablet(tablet), "panel.json")))
            if (f.isFile) JSONObject(f.readText()).let { t -> t.keys().forEach { o.put(it, t.get(it)) } }
        return o
    }

    private fun sync(b: JSONObject): Pair<Int, JSONObject> {
        val id = b.optString("tablet"); val key = b.optString("key")
        if (!id.matches(Regex("[0-9a-f]{16}")) || !key.matches(Regex("[0-9a-f]{32}"))) return 400 to err("bad_tablet")
        val dir = tablet(id); dir.mkdirs()
        val k = File(dir, "key")
        if (!k.isFile) k.writeText(key) else if (k.readText() != key) return 403 to err("bad_tablet")
        // What the app sends is kept: the report, each kid's backup (once a restore has read the kept one), the crashes and exits.
        for (list in listOf("crashes", "exits", "msg_react")) b.optJSONArray(list)?.let { a ->
            if (a.length() > 0) File(dir, "$list.json").let { f ->
                val all = if (f.isFile) JSONArray(f.readText()) else JSONArray()
                for (i in 0 until a.length()) all.put(a.get(i))
                f.writeText(all.toString())
            }
        }
        val report = JSONObject(b.toString()).apply { remove("backup"); remove("key") }
        File(dir, "report.json").writeText(report.toString())

        val h = held(id)
        val r = JSONObject().put("ok", true).put("state", h.optString("state", "ok"))
        for (f in listOf("ask", "room", "pack", "msgs")) h.opt(f)?.let { r.put(f, it) }
        h.optJSONObject("update")?.let { u -> offer(u)?.let { r.put("update", it) } }
        // Parent messages without a date are dated now.
        r.optJSONArray("msgs")?.let { a ->
            for (i in 0 until a.length()) a.optJSONObject(i)?.let { if (!it.has("at")) it.put("at", System.currentTimeMillis() / 1000) }
        }
        // The team goal of the week, with every kid's points as this report gives them.
        h.optJSONObject("team")?.let { t ->
            val w = b.optString("team_week")
            val pts = JSONObject()
            b.optJSONArray("kids")?.let { kids ->
                for (i in 0 until kids.length()) kids.optJSONObject(i)?.let {
                    pts.put(it.optString("kid"), it.optJSONObject("extra")?.optInt("team_$w") ?: 0)
                }
            }
            r.put("team", JSONObject(t.toString()).put("w", w).put("pts", pts))
        }
        // A command goes out until the tablet acknowledges its number; a restore carries the kid's kept backup.
        h.optJSONObject("cmd")?.let { c ->
            if (c.optString("n") == b.optString("ack")) return@let
            val cmd = JSONObject(c.toString())
            cmd.optJSONObject("restore")?.let { rs ->
                val f = File(dir, "backup-${rs.optString("kid")}.json")
                if (!rs.has("data") && f.isFile) rs.put("data", JSONObject(f.readText()))
            }
            r.put("cmd", cmd)
        }
        b.optJSONObject("backup")?.let { bk -> bk.keys().forEach { File(dir, "backup-$it.json").writeText(bk.get(it).toString()) } }
        if (b.has("backup")) r.put("backup_ok", true)
        if (b.has("msg_react")) r.put("msg_react_ok", true)
        return 200 to r
    }

    /** The offer of an update file of stubs/updates: its address and fingerprint. */
    private fun offer(u: JSONObject): JSONObject? {
        val f = File(StubServer.dir, "updates/" + u.optString("file"))
        if (!f.isFile) return null
        return JSONObject(u.toString()).apply { remove("file") }
            .put("url", "https://updates.example/panel/${f.name}").put("sha", StubServer.sha256(f))
    }

    // ---- learn_ask ----

    private val asked = ConcurrentHashMap<String, Int>()

    private fun ask(b: JSONObject): Pair<Int, JSONObject> {
        val id = b.optString("tablet")
        if (!accepted(id, b.optString("key"))) return 403 to err("not_accepted")
        val a = held(id).optJSONObject("ask") ?: JSONObject()
        if (!a.optBoolean("on", true)) return 403 to err("off")
        val month = "$id|" + LocalDate.now().toString().take(7)
        if (a.optInt("month", 0) > 0 && (asked[month] ?: 0) >= a.optInt("month")) return 429 to err("month")
        val cap = b.optInt("cap", 10).let { c -> a.optInt("per_day", 0).takeIf { it > 0 }?.let { minOf(it, c) } ?: c }
        val day = "$id|${b.optString("kid")}|${LocalDate.now()}"
        val n = asked[day] ?: 0
        if (n >= cap) return 429 to err("quota").put("left", 0)
        val q = b.optString("q").trim()
        if (q.isEmpty()) return 400 to err("empty")
        asked[day] = n + 1; asked[month] = (asked[month] ?: 0) + 1
        val answer = answer(b.optString("title"), b.optString("text"), q, b.optString("mode") == "qdj")
        File(tablet(id), "questions.json").let { f ->
            val all = if (f.isFile) JSONArray(f.readText()) else JSONArray()
            f.writeText(all.put(JSONObject().put("kid", b.optString("kid")).put("q", q).put("a", answer)).toString())
        }
        return 200 to JSONObject().put("ok", true).put("a", answer).put("left", cap - n - 1)
    }

    /** The sentence of the lesson that shares the most words with the question (none shares a word: read the lesson again); a question back for the question of the day. */
    fun answer(title: String, text: String, q: String, qdj: Boolean): String {
        if (qdj) return "Bonne idée ! Et toi, comment pourrais-tu vérifier que « ${q.trimEnd('?', ' ')} » est vrai ?"
        fun words(s: String) = s.lowercase().split(Regex("[^\\p{L}\\p{N}]+")).filter { it.length >= 3 }.toSet()
        val asked = words(q)
        val best = text.split(Regex("(?<=[.!?])\\s+|\n")).map { it.trim() }.filter { (words(it) intersect asked).isNotEmpty() }
            .maxByOrNull { (words(it) intersect asked).size }
        return if (best == null) "Relis la leçon « $title » : la réponse s'y trouve."
        else "Dans la leçon « $title » : $best"
    }

    // ---- learn_room ----

    private class Here(val tablet: String, val at: Long, val o: JSONObject)
    private class Invite(val id: String, val from: String, val to: String, val n: Int, val g: String, val at: Long, var state: String = "pending")
    private class Player(var s: JSONObject? = null, var at: Long = 0, var gone: String? = null)

    private val here = HashMap<String, Here>()
    private val invites = LinkedHashMap<String, Invite>()
    private val duos = HashMap<String, HashMap<String, Player>>()
    private const val FRESH_MS = 6000L
    private const val INVITE_MS = 30_000L

    private fun room(b: JSONObject): JSONObject {
        val tablet = b.optString("tablet"); val kid = b.optString("kid")
        if (!accepted(tablet, b.optString("key"))) return err("not_accepted")
        val now = System.currentTimeMillis()
        for (iv in invites.values) if (iv.state == "pending" && now - iv.at > INVITE_MS) iv.state = "expired"
        val id = b.optString("id")
        return when (b.optString("op")) {
            "idle" -> {
                here[kid] = Here(tablet, now, b)
                val r = JSONObject().put("ok", true)
                here.entries.firstOrNull { it.key != kid && it.value.tablet != tablet }?.value?.let { p ->
                    r.put("peer", JSONObject().put("here", now - p.at < FRESH_MS).put("done", p.o.optInt("done"))
                        .put("defi", p.o.optLong("defi")).put("courses", p.o.optInt("courses", 5))
                        .put("games", p.o.optJSONArray("games") ?: JSONArray()))
                }
                invites.values.lastOrNull { it.to == kid && it.state == "pending" }?.let {
                    r.put("invite", JSONObject().put("id", it.id).put("n", it.n).put("g", it.g)
                        .put("left", (INVITE_MS - (now - it.at)) / 1000))
                }
                invites.values.lastOrNull { it.from == kid }?.let {
                    r.put("sent", JSONObject().put("id", it.id).put("state", it.state))
                }
                r
            }
            "invite" -> {
                val to = here.entries.firstOrNull { it.key != kid && it.value.tablet != tablet && now - it.value.at < FRESH_MS }?.key
                    ?: return err("no_peer")
                val iv = Invite(java.util.UUID.randomUUID().toString().replace("-", "").take(12), kid, to,
                    b.optInt("n", 1), b.optString("g", "blocs"), now)
                invites[iv.id] = iv
                JSONObject().put("ok", true).put("id", iv.id)
            }
            "answer" -> {
                val iv = invites[id]?.takeIf { it.to == kid && it.state == "pending" } ?: return err("gone")
                iv.state = if (b.optBoolean("accept")) "accepted" else "refused"
                if (iv.state == "accepted") duos[iv.id] = hashMapOf(iv.from to Player(), iv.to to Player())
                JSONObject().put("ok", true)
            }
            "cancel" -> {
                invites[id]?.takeIf { it.from == kid && it.state == "pending" }?.state = "cancelled"
                JSONObject().put("ok", true)
            }
            "play" -> {
                val d = duos[id]?.takeIf { kid in it } ?: return err("gone")
                d.getValue(kid).apply { s = b.optJSONObject("s"); at = now }
                val r = JSONObject().put("ok", true).put("n", b.optInt("n"))
                val peer = d.entries.first { it.key != kid }.value
                when {
                    peer.gone != null -> r.put("gone", peer.gone)
                    peer.s != null -> r.put("peer", JSONObject().put("age", (now - peer.at) / 1000.0).put("s", peer.s))
                }
                r
            }
            "leave" -> {
                duos[id]?.get(kid)?.gone = if (b.optString("reason") == "time") "time" else "left"
                JSONObject().put("ok", true)
            }
            else -> err("bad_op")
        }
    }
}
