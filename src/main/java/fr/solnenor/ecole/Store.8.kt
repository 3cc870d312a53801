package fr.solnenor.ecole

import android.content.Context
import java.io.File
import org.json.JSONArray
import org.json.JSONObject

class Store(ctx: Context) {
    private val prefs = ctx.getSharedPreferences("yooz_v1", Context.MODE_PRIVATE)
    private var now: () -> Long = { System.currentTimeMillis() }

    /** Progression d'un message parent : leçons réussies depuis son envoi, ou missions accomplies depuis ce jour. */
    fun msgProgress(kid: Kid, m: ParentMsg): Int {
        val day = dayNumber(m.at)
        return when (m.goal) {
            "lessons" -> {
                val pre = "at_${kid.id}_"
                // at_ values are in seconds, so they are scaled by 1000 before comparing with m.at
                // in milliseconds. A lesson counts only if it has stars and was last done at or
                // after the message was sent.
                prefs.all.count { (key, v) ->
                    key.startsWith(pre) &&
                        (v as? Long ?: 0L) * 1000 >= m.at &&
                        isLessonId(key.removePrefix(pre)) &&
                        stars(kid, key.removePrefix(pre)) > 0
                }
            }
            "missions" -> (day..dayNumber()).count { missionComplete(kid, it) }
            else -> 0
        }
    }

    fun msgDone(kid: Kid, id: String): Boolean =
        prefs.getBoolean("msgok_${kid.id}_$id", false)

    fun claimMsg(kid: Kid, m: ParentMsg): Boolean {
        // A message without a goal is never claimable. A claim that is already done or not yet
        // reached returns false with nothing written.
        if (m.goal == null || msgDone(kid, m.id) || msgProgress(kid, m) < m.n) return false
        // until is a day number. Claiming is still allowed on that day and refused after it. until
        // <= 0 means no deadline.
        if (m.until > 0 && dayNumber() > m.until) return false
        prefs.edit().putBoolean("msgok_${kid.id}_${m.id}", true).apply()
        // The reward is capped at 100 stars per claim.
        if (m.stars > 0) grant(kid, m.stars.coerceAtMost(100))
        bump()
        return true
    }

    // ----- Stickers -----

    fun stickers(kid: Kid): Set<String> =
        (prefs.getString("stk_${kid.id}", "") ?: "").split(",").filter { it.isNotEmpty() }.toSet()

    fun newStickers(kid: Kid): Set<String> =
        (prefs.getString("stknew_${kid.id}", "") ?: "").split(",").filter { it.isNotEmpty() }.toSet()

    fun seenStickers(kid: Kid) { prefs.edit().putString("stknew_${kid.id}", "").apply(); bump() }

    fun freePacks(kid: Kid): Int = prefs.getInt("packs_${kid.id}", 0)

    fun addFreePacks(kid: Kid, n: Int) {
        prefs.edit().putInt("packs_${kid.id}", freePacks(kid) + n).apply(); bump()
    }

    /** Ouvre un booster : la fonction fournie tire les stickers à partir de ceux déjà possédés. */
    fun openPack(kid: Kid, draw: (Set<String>) -> List<String>): List<String> {
        if (freePacks(kid) <= 0) return emptyList()
        val pulled = draw(stickers(kid))
        // An empty draw leaves the pack unspent.
        if (pulled.isEmpty()) return emptyList()
        // Pack count, owned set and new set change in one edit. Stickers already owned merge
        // through the set.
        prefs.edit()
            .putInt("packs_${kid.id}", freePacks(kid) - 1)
            .putString("stk_${kid.id}", (stickers(kid) + pulled).joinToString(","))
            .putString("stknew_${kid.id}", (newStickers(kid) + pulled).joinToString(","))
            .apply()
        bump()
        return pulled
    }

    /**
     * Malformed JSON or any non-numeric value yields an empty map for the whole record.
     */
    fun trophies(kid: Kid): Map<String, Long> = runCatching {
        val raw = JSONObject(prefs.getString("troph_${kid.id}", "{}") ?: "{}")
        raw.keys().asSequence().associateWith { raw.getLong(it) }
    }.getOrDefault(emptyMap())

    /** Enregistre les trophées gagnés avec l'heure courante. */
    fun addTrophies(kid: Kid, ids: List<String>) {
        if (ids.isEmpty()) return
        val obj = JSONObject(prefs.getString("troph_${kid.id}", "{}") ?: "{}")
        // Re-earning an id overwrites its time with now.
        ids.forEach { obj.put(it, now()) }
        prefs.edit().putString("troph_${kid.id}", obj.toString()).apply()
        bump()
    }

    /** Dernier niveau déjà vu. */
    fun levelSeen(kid: Kid): Int = prefs.getInt("lvlseen_${kid.id}", -1)
    fun setLevelSeen(kid: Kid, n: Int) { prefs.edit().putInt("lvlseen_${kid.id}", n).apply() }

    // ----- Stats : dérivées des clés existantes. Ne comptent que les vraies
    // leçons (pas les activités, histoires ni tracés). -----

    fun lessonsDone(kid: Kid): Int {
        val pre = "stars_${kid.id}_"
        return prefs.all.count { (key, v) ->
            key.startsWith(pre) && (v as? Int ?: 0) > 0 && isLessonId(key.removePrefix(pre))
        }
    }

    /** Vraie leçon (ni activité, ni histoire, ni tracé). */
    private fun isLessonId(id: String): Boolean =
        id !in ACTIVITY_KEYS && !id.startsWith("story-") && !id.startsWith("trace-")
    fun lessonsMastered(kid: Kid): Int {
        val pre = "due_${kid.id}_"
        return prefs.all.count { (key, v) ->
            key.startsWith(pre) && (v as? Long) == 0L
        }
    }

    fun drawingsCount(kid: Kid): Int = drawings(kid).size

    fun totalStars(kid: Kid): Int {
        val pre = "stars_${kid.id}_"
        // Unlike lessonsDone, this sums stars from activities, stories and traces too.
        return prefs.all.entries
            .filter { it.key.startsWith(pre) }
            .sumOf { it.value as? Int ?: 0 }
    }

    // ----- Erreurs -----

    private fun list(key: String): JSONArray =
        runCatching { JSONArray(prefs.getString(key, "[]")) }.getOrDefault(JSONArray())

    /** Ajoute une entrée à la liste et ne garde que les [max] plus récentes. */
    private fun push(key: String, o: JSONObject, max: Int = 400) {
        val arr = list(key)
        arr.put(o)
        // Keeps the newest entries. With 401 entries and max 400, indexes 1 to 400 are copied and
        // the oldest is dropped.
        val trimmed = if (arr.length() > max) JSONArray().apply {
            for (i in arr.length() - max until arr.length()) put(arr[i])
        } else arr
        prefs.edit().putString(key, trimmed.toString()).apply()
        bump()
    }

    fun addError(kid: Kid, lesson: String, prompt: String, given: String, expected: String) {
        push("errors_${kid.id}", JSONObject()
            .put("l", lesson).put("p", prompt).put("g", given).put("e", expected)
            .put("t", System.currentTimeMillis()))
    }

    fun errors(kid: Kid): List<ErrorRec> {
        return objects(list("errors_${kid.id}")).map { o ->
            ErrorRec(o.optString("l"), o.optString("p"), o.optString("g"), o.optString("e"), o.optLong("t"))
        }
    }

    /** Erreurs déjà refaites. */
    fun redoDone(kid: Kid): Set<String> {
        return objects(list("redo_${kid.id}")).map { it.optString("k") }.toSet()
    }

    fun addRedoDone(kid: Kid, key: String) {
        // Duplicate keys are skipped, but once trimming drops the oldest entry its key can be
        // added again.
        if (key in redoDone(kid)) return
        push("redo_${kid.id}", JSONObject().put("k", key))
    }

    // ----- Productions écrites -----

    fun addWriting(kid: Kid, lesson: String, prompt: String, text: String) {
        push("writings_${kid.id}", JSONObject()
            .put("l", lesson).put("p", prompt).put("x", text)
            .put("t", System.currentTimeMillis()))
    }

    fun writings(kid: Kid): List<Writing> {
        return objects(list("writings_${kid.id}")).map { o ->
            Writing(o.optString("l"), o.optString("p"), o.optString("x"), o.optLong("t"))
        }
    }

    // ----- Créations dessinées -----

    fun addDrawing(kid: Kid, title: String, file: File, label: String) {
        push("drawings_${kid.id}", JSONObject()
            .put("n", title).put("f", file.absolutePath)
            .put("x", label).put("t", System.currentTimeMillis()))
    }

    fun drawings(kid: Kid): List<Drawing> {
        return objects(list("drawings_${kid.id}")).map { o ->
            Drawing(o.optString("n"), o.optString("f"), o.optString("x"), o.optLong("t"),
                o.optString("m"))
        }
    }

    /** Enregistre l'œuvre et ses métadonnées ; remplace l'entrée du même fichier. */
    fun saveArt(kid: Kid, title: String, file: File, meta: JSONObject) {
        val key = "drawings_${kid.id}"
        val all = list(key)
        val kept = JSONArray()
        // Any entry with the same path is removed and the new one goes last. This list is not
        // trimmed to 400.
        objects(all).forEach { if (it.optString("f") != file.absolutePath) kept.put(it) }
        kept.put(JSONObject().put("n", title).put("f", file.absolutePath)
            .put("x", "").put("t", now()).put("m", meta.toString()))
        prefs.edit().putString(key, kept.toString()).apply()
        bump()
    }

}
