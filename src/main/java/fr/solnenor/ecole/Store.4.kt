package fr.solnenor.ecole

import android.content.SharedPreferences
import java.time.LocalDate
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

class Store(private val prefs: SharedPreferences, private var now: () -> Long) {

    /**
     * Each review entry is stored as "count,day". An empty or malformed value counts as 0 reviews.
     */
    fun mathReviews(kid: Kid, notion: String): Int =
        (prefs.getString("mathrev_${kid.id}_$notion", "") ?: "")
            .substringBefore(",").toIntOrNull() ?: 0

    // null tant qu'aucune révision n'est notée : on part alors de l'acquisition
    fun mathReviewDay(kid: Kid, notion: String): Long? =
        (prefs.getString("mathrev_${kid.id}_$notion", "") ?: "")
            .substringAfter(",", "").toLongOrNull()

    fun noteMathReview(kid: Kid, notion: String, ok: Boolean) {
        prefs.edit().putString("mathrev_${kid.id}_$notion",
            "${if (ok) mathReviews(kid, notion) + 1 else 0},${dayNumber()}").apply()
        bump()
    }

    // assez de jours depuis la dernière mesure ?
    fun mathReviewDue(kid: Kid, notion: String): Boolean {
        val acquired = mathAcquiredOn(kid, notion) ?: return false
        val from = mathReviewDay(kid, notion)
            ?: LocalDate.parse(acquired).toEpochDay()
        // A notion acquired or reviewed today is never due on the same day.
        if (from == dayNumber()) return false
        // The review count picks the delay, and counts past the end of REVIEW_DAYS keep using the
        // last delay.
        return dayNumber() - from >= REVIEW_DAYS[mathReviews(kid, notion).coerceAtMost(REVIEW_DAYS.size - 1)]
    }

    // Lecture auto : réglable par enfant, seulement dans les niveaux
    // de AUTO_READ_LEVELS ; activée par défaut.
    fun autoReadAllowed(kid: Kid) = level(kid) in AUTO_READ_LEVELS
    fun autoRead(kid: Kid): Boolean =
        autoReadAllowed(kid) && prefs.getBoolean("autoread.${kid.id}", true)
    fun setAutoRead(kid: Kid, on: Boolean) {
        prefs.edit().putBoolean("autoread.${kid.id}", on).apply(); bump()
    }

    // Sons : réglage de toute l'appli, activés par défaut.
    fun sounds(): Boolean = prefs.getBoolean("sounds", true)
    fun setSounds(on: Boolean) {
        prefs.edit().putBoolean("sounds", on).apply(); bump()
    }

    // Avancement de la dictée : une chaîne de chiffres, '0' à faire,
    // '1' validée, '2' à refaire. Rejouer ne remet rien à zéro.
    // Stocké par niveau.
    fun dictationState(kid: Kid, level: String): String =
        prefs.getString("dictee_${kid.id}_$level", "") ?: ""

    fun setDictation(kid: Kid, level: String, index: Int, size: Int, ok: Boolean) {
        // A short or empty state is padded with '0' up to size, and a longer one keeps its extra
        // characters.
        val s = dictationState(kid, level).padEnd(size, '0').toCharArray()
        // If index is out of range, nothing is marked, but the padded string is still saved.
        if (index in s.indices) s[index] = if (ok) '1' else '2'
        prefs.edit().putString("dictee_${kid.id}_$level", String(s)).apply()
        bump()
    }

    // Où l'enfant en était dans une liste (filtre, clé de l'item, décalage),
    // stocké par mode ; [filter] et [key] vides valent null.
    fun listPlace(kid: Kid, mode: String): ListPlace {
        val raw = prefs.getString("uilist:$mode:${kid.id}", "") ?: ""
        val p = raw.split('\t')
        // Missing or truncated values fall back to no filter, no key and offset 0.
        return if (p.size < 3) ListPlace(null, null, 0)
               else ListPlace(p[0].ifEmpty { null }, p[1].ifEmpty { null },
                              p[2].toIntOrNull() ?: 0)
    }

    fun setListPlace(kid: Kid, mode: String, place: ListPlace) {
        prefs.edit().putString("uilist:$mode:${kid.id}",
            "${place.filter ?: ""}\t${place.key ?: ""}\t${place.offset}").apply()
    }

    // --- Sauvegarde ---
    // Valeurs préfixées par leur type : un réimport ne réinterprète pas
    // les chaînes. Clés de l'enfant : contenant "_id_", finissant par
    // "_id" ou ".id", hors dessins.
    private fun mine(kid: Kid, key: String) =
        (key.contains("_${kid.id}_") || key.endsWith("_${kid.id}") ||
            key.endsWith(".${kid.id}")) && !key.startsWith("drawings_")

    @Throws(JSONException::class)
    fun export(kid: Kid): JSONObject {
        val o = JSONObject()
        // Sorting by key gives the same output for the same prefs. Values that are not Int, Long,
        // Boolean or String are left out.
        prefs.all.entries.filter { mine(kid, it.key) }.sortedBy { it.key }.forEach { (k, v) ->
            when (v) {
                is Int -> o.put(k, JSONArray().put("i").put(v))
                is Long -> o.put(k, JSONArray().put("l").put(v))
                is Boolean -> o.put(k, JSONArray().put("b").put(v))
                is String -> o.put(k, JSONArray().put("s").put(v))
            }
        }
        return o
    }

    fun import(kid: Kid, data: JSONObject): Int {
        // réimporter remplace les clés de l'enfant
        val e = prefs.edit()
        // All of this kid's keys are removed, even if data is empty or every entry is rejected.
        prefs.all.keys.filter { mine(kid, it) }.forEach(e::remove)
        var n = 0
        data.keys().forEach { k ->
            val pair = data.optJSONArray(k) ?: return@forEach
            // seulement les clés de cet enfant, de longueur bornée
            if (!mine(kid, k) || k.length > 120) return@forEach
            when (pair.optString(0)) {
                "b" -> e.putBoolean(k, pair.optBoolean(1))
                "i" -> e.putInt(k, pair.optInt(1))
                "l" -> e.putLong(k, pair.optLong(1))
                "s" -> e.putString(k, pair.optString(1))
                else -> return@forEach
            }
            // Only accepted entries are counted, so the count can be lower than the number of keys
            // in data.
            n++
        }
        // This is a synchronous commit, so walletInit and bump run after the import is written.
        e.commit()
        walletInit(kid); bump()
        return n
    }

    // --- PARCOURS ÉCOLE ---
    // Les 12 derniers, dans les prefs.
    fun addSchool(kid: Kid, id: String) {
        val ids = school(kid)
        if (id in ids) return
        prefs.edit().putString("school.${kid.id}",
            (ids + id).takeLast(12).joinToString(",")).apply()
        bump()
    }

    // --- ÉVALUATIONS : contrôles annoncés par le parent ---
    // Celles passées depuis plus de 7 jours sont retirées à chaque ajout.
    fun evals(kid: Kid): List<Eval> =
        objects(list("evals.${kid.id}")).map {
            Eval(it.optString("i"), it.optLong("d"), it.optString("t"),
                it.optJSONArray("l")?.strings() ?: emptyList())
        }.sortedBy { it.day }

    /**
     * Evaluations dated today are still active.
     */
    fun activeEvals(kid: Kid): List<Eval> =
        evals(kid).filter { it.day >= dayNumber() }

    fun addEval(kid: Kid, day: Long, title: String, lessons: List<String>,
                id: String = "e" + now().toString(36)) {
        // Reusing an id replaces that evaluation. Evaluations more than 7 days before today are
        // dropped here.
        val kept = evals(kid).filter { it.id != id && it.day >= dayNumber() - 7 }
        val a = JSONArray()
        (kept + Eval(id, day, title.take(40), lessons.take(12))).forEach {
            a.put(JSONObject().put("i", it.id).put("d", it.day).put("t", it.title)
                .put("l", JSONArray(it.lessons)))
        }
        prefs.edit().putString("evals.${kid.id}", a.toString()).apply(); bump()
    }

    fun removeEval(kid: Kid, id: String) {
        val a = JSONArray()
        evals(kid).filter { it.id != id }.forEach {
            a.put(JSONObject().put("i", it.id).put("d", it.day).put("t", it.title)
                .put("l", JSONArray(it.lessons)))
        }
        prefs.edit().putString("evals.${kid.id}", a.toString()).apply(); bump()
    }

    // --- RÉCOMPENSES ---

    // Dédoublonnées à la lecture par nom (sans casse ni espaces autour) ;
    // l'écriture refuse déjà les doublons.
    fun rewards(kid: Kid): List<Reward> {
        val all = objects(list("rewards.${kid.id}")).map {
            Reward(it.optString("i"), it.optString("n"), it.optInt("c"))
        }
        val seen = HashSet<String>()
        // For duplicate names, the first entry in the stored order is kept.
        return all.filter { seen.add(it.name.trim().lowercase()) }
    }

    fun addReward(kid: Kid, name: String, cost: Int) {
        val a = list("rewards.${kid.id}")
        // The cap of 100 counts raw stored entries, including duplicates hidden by rewards().
        if (a.length() >= 100) return
        // on refuse le doublon à l'écriture
        if (rewards(kid).any { it.name.trim().equals(name.trim(), ignoreCase = true) }) return
        // The array length is appended to the base-36 time, so two rewards added at the same now()
        // get different ids.
        a.put(JSONObject().put("i", "r" + now().toString(36) + a.length())
            .put("n", name.trim().take(40)).put("c", cost.coerceIn(1, 999)))
        prefs.edit().putString("rewards.${kid.id}", a.toString()).apply(); bump()
    }

    fun removeReward(kid: Kid, id: String) {
        val a = JSONArray()
        objects(list("rewards.${kid.id}"))
            .filter { it.optString("i") != id }.forEach { a.put(it) }
        prefs.edit().putString("rewards.${kid.id}", a.toString()).apply(); bump()
    }

    fun spent(kid: Kid): Int = prefs.getInt("spent_${kid.id}", 0)

    fun freeStars(kid: Kid): Int = wallet(kid)

    // Débite le portefeuille et note l'achat dans le journal (60 derniers).
    fun claimReward(kid: Kid, r: Reward): Boolean {
        if (wallet(kid) < r.cost) return false
        // The spent total and the wallet change in a single edit, so they are saved together.
        prefs.edit().putInt("spent_${kid.id}", spent(kid) + r.cost)
            .putInt("wallet_${kid.id}", wallet(kid) - r.cost).apply()
        push("rewardlog_${kid.id}",
            JSONObject().put("n", r.name).put("c", r.cost).put("t", now()), 60)
        return true
    }

    fun rewardLog(kid: Kid): List<RewardUse> =
        objects(list("rewardlog_${kid.id}")).map {
            RewardUse(it.optString("n"), it.optInt("c"), it.optLong("t"))
        }

    fun tablesRecord(kid: Kid): Int = prefs.getInt("tabrec_${kid.id}", 0)

    fun setTablesRecord(kid: Kid, n: Int) {
        // The record only goes up. Lower or equal scores write nothing and do not call bump.
        if (n > tablesRecord(kid)) {
            prefs.edit().putInt("tabrec_${kid.id}", n).apply()
            bump()
        }
    }
}
