package fr.solnenor.ecole

import android.content.SharedPreferences
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import java.io.File

// It holds the per-child logs of shop purchases, quiz answers, real-life missions, stand days,
// weekly stand settlements and preferences, the economy report, the reset of one child's data,
// and the nested value types.
// Members used here but declared in other parts of the class:
//   fun dayNumber(ms: Long = ...): Long
//   private fun bump()
//   fun earn(kid: Kid, n: Int, lesson: Boolean): Int
//   fun grant(kid: Kid, n: Int)
//   private fun list(key: String): JSONArray
//   private fun push(key: String, o: JSONObject, max: Int)
//   fun weekIndex(day: Long = ...): Long
//   fun livret(kid: Kid): Int
//   fun livretInterest(kid: Kid): Int
//   fun livretCents(kid: Kid): Int
//   fun livretLog(kid: Kid): List<JSONObject>
class Store private constructor(private val prefs: SharedPreferences, private val filesDir: File) {

    // Clock source, in milliseconds.
    private var now: () -> Long = { System.currentTimeMillis() }

    data class Hold(val id: String, val price: Int, val until: Long)

    /** J'y tiens : l'enfant a mis le prix d'un gage de côté. */
    fun setShopHold(kid: Kid, id: String, price: Int) {
        /**
         * The hold ends six days after it is set, so a hold set on day 100 stores 106.
         */
        val until = dayNumber() + 6
        prefs.edit().putString("shophold_${kid.id}", JSONObject().put("i", id).put("p", price).put("u", until).toString()).apply()
        bump()
    }
    fun clearShopHold(kid: Kid) {
        prefs.edit().remove("shophold_${kid.id}").apply()
        bump()
    }

    // ---- Qu'achètent-ils ? (livre de compte de la boutique) ----
    fun shopLog(kid: Kid): List<JSONObject> = objects(list("shoplog_${kid.id}"))
    /** Consigne un achat de gage. */
    fun logPurchase(kid: Kid, id: String, slot: String, paid: Int, base: Int) {
        val key = "shoplog_${kid.id}"
        val o = JSONObject().put("i", id).put("s", slot).put("p", paid).put("b", base).put("t", now())
        push(key, o, 200)
    }

    fun qdjAnswers(kid: Kid): List<JSONObject> = objects(list("qdj_${kid.id}"))
    /**
     * When several entries share a day, the most recent one is returned.
     */
    fun qdjAnswer(kid: Kid, day: Long = dayNumber()): JSONObject? = qdjAnswers(kid).lastOrNull { it.optLong("d") == day }
    fun setQdjAnswer(kid: Kid, qid: String, q: String, text: String) {
        val key = "qdj_${kid.id}"
        val a = JSONArray()
        // Today's answer is dropped before the new one is added, so each day keeps at most one
        // answer and the list stays at 200 entries or fewer.
        qdjAnswers(kid).filter { it.optLong("d") != dayNumber() }.takeLast(199).forEach { a.put(it) }
        a.put(JSONObject().put("d", dayNumber()).put("i", qid).put("q", q).put("a", text.trim().take(500)).put("t", now()))
        prefs.edit().putString(key, a.toString()).apply()
        bump()
    }
    fun qdjOn(kid: Kid): Boolean = prefs.getBoolean("qdjon.${kid.id}", true)
    fun setQdjOn(kid: Kid, on: Boolean) { prefs.edit().putBoolean("qdjon.${kid.id}", on).apply(); bump() }

    fun realLog(kid: Kid): List<JSONObject> = objects(list("reallog_${kid.id}"))
    fun realDoneThisWeek(kid: Kid, id: String): Boolean =
        realLog(kid).any { it.optString("i") == id && weekIndex(dayNumber(it.optLong("t"))) == weekIndex() }
    /** L'adulte valide une mission. Étoiles attribuées une fois par semaine. */
    fun validateReal(kid: Kid, id: String, stars: Int, note: String): Boolean {
        // A mission already validated this week returns false and neither logs it nor earns stars.
        if (realDoneThisWeek(kid, id)) return false
        val key = "reallog_${kid.id}"
        val o = JSONObject().put("i", id).put("n", stars).put("a", note.trim().take(500)).put("t", now())
        push(key, o, 200)
        earn(kid, stars, true)
        return true
    }

    // ---- Le stand ----
    fun standProduct(kid: Kid): String? = prefs.getString("stand_${kid.id}", null)
    fun setStandProduct(kid: Kid, id: String) { prefs.edit().putString("stand_${kid.id}", id).apply(); bump() }
    fun standLog(kid: Kid): List<JSONObject> = objects(list("standlog_${kid.id}"))
    fun standDay(kid: Kid, day: Long = dayNumber()): JSONObject? = standLog(kid).lastOrNull { it.optLong("d") == day }
    @Throws(JSONException::class)
    fun saveStandDay(kid: Kid, o: JSONObject): Boolean {
        // Only one stand day may be saved per day; a second attempt returns false and changes
        // nothing.
        if (standDay(kid) != null) return false
        val key = "standlog_${kid.id}"
        // The caller's object is changed in place to carry the day, the week and the time.
        o.put("d", dayNumber()).put("w", weekIndex()).put("t", now())
        push(key, o, 400); bump(); return true
    }
    fun standPaid(kid: Kid): List<JSONObject> = objects(list("standpaid_${kid.id}"))
    fun standSettle(kid: Kid): Int {
        val week = weekIndex()
        val paid = standPaid(kid).map { it.optLong("w") }.toSet()
        var total = 0
        // Weeks are settled oldest first; the current week is skipped because it may still get
        // more days.
        standLog(kid).groupBy { it.optLong("w") }.toSortedMap().forEach { (w, days) ->
            if (w >= week || w in paid) return@forEach
            val sold = days.sumOf { it.optInt("c") }
            val stars = Stand.starsFor(sold)
            val key = "standpaid_${kid.id}"
            val o = JSONObject().put("w", w).put("c", sold).put("n", stars).put("t", now())
            // Weeks that earn zero stars are still recorded as paid, so they are not settled
            // again.
            push(key, o, 120)
            if (stars > 0) { grant(kid, stars); total += stars }
        }
        // bump is called only when stars were granted.
        if (total > 0) bump()
        return total
    }

    // ---- Préférences du jeu ----
    fun standPrefs(kid: Kid): List<JSONObject> = objects(list("standpref_${kid.id}"))
    fun addStandPref(kid: Kid, choice: String, why: String) {
        val key = "standpref_${kid.id}"
        val o = JSONObject().put("c", choice).put("a", why.trim().take(500)).put("w", weekIndex()).put("t", now())
        push(key, o, 60)
        bump()
    }

    // ---- Tout. ----
    @Throws(JSONException::class)
    fun ecoReport(kid: Kid): JSONObject {
        return JSONObject()
            .put("livret", livret(kid))
            .put("interets_recus", livretInterest(kid))
            .put("centiemes_en_attente", livretCents(kid))
            .put("livret_journal", JSONArray(livretLog(kid)))
            .put("achats", JSONArray(shopLog(kid)))
            .put("missions_pour_de_vrai", JSONArray(realLog(kid)))
            .put("questions_du_jour", JSONArray(qdjAnswers(kid)))
            .put("stand", JSONObject().put("produit", standProduct(kid) ?: "")
                .put("journees", JSONArray(standLog(kid))).put("semaines", JSONArray(standPaid(kid)))
                .put("preferences", JSONArray(standPrefs(kid))))
    }

    // ---- Réinitialisation d'un enfant ----
    fun reset(kid: Kid) {
        prefs.edit().apply {
            // All matching keys are removed in a single edit.
            prefs.all.keys.filter { it.contains("_${kid.id}") }.forEach { remove(it) }
            apply()
        }
        // A missing folder makes listFiles return null, so no file is deleted.
        File(filesDir, "dessins").listFiles()?.filter { it.name.startsWith("${kid.id}_") }?.forEach { it.delete() }
        // After the removal above, these two keys are written back as explicit zeros rather than
        // left absent.
        prefs.edit().putInt("wallet_${kid.id}", 0).putInt("earnall_${kid.id}", 0).apply()
        bump()
    }

    enum class CineStart { OK, RESUMED, LOCKED, NO_STARS, DAY_CAP }

    data class FluenceRun(val day: Long, val text: String, val wpm: Int, val acc: Int, val missed: List<String>)

    data class ListPlace(val filter: String?, val key: String?, val offset: Int)

}
