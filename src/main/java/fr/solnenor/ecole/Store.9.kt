package fr.solnenor.ecole

import android.content.SharedPreferences
import java.io.File
import kotlin.math.max
import kotlin.math.min
import org.json.JSONArray
import org.json.JSONObject

// This file shows part 8 of 9 of the Store class. It covers drawing files, experiments,
// skill and win records, stars and totals, isle progress, and the livret savings account.
// Members declared in other parts that this code uses:
//   fun dayNumber(...): Long   (called with its default argument)
//   private fun bump()
//   fun stars(kid: Kid, id: String): Int
//   fun tally(kid: Kid, ok: Boolean)
//   private fun walletInit(kid: Kid)
//   fun earnedAll(kid: Kid): Int
//   fun wallet(kid: Kid): Int
//   fun earn(kid: Kid, n: Int, lesson: Boolean): Int
//   fun shopOwned(kid: Kid): Set<String>
//   private fun list(key: String): JSONArray
//   private fun push(key: String, o: JSONObject, max: Int)   (max has a default)
//   class Hold(id: String, ..., until: Long)
class Store(private val prefs: SharedPreferences, private val filesDir: File) {

    /**
     * Clock used for livret log timestamps.
     */
    var now: () -> Long = { System.currentTimeMillis() }

    fun deleteDrawing(kid: Kid, path: String) {
        val key = "drawings_${kid.id}"
        val kept = JSONArray()
        // The drawing is matched by its file path; all other entries are kept in order.
        objects(list(key)).forEach { if (it.optString("f") != path) kept.put(it) }
        prefs.edit().putString(key, kept.toString()).apply()
        // Deletion errors are ignored so that bump() always runs; the ".layer.png" companion is
        // removed too.
        runCatching {
            File(path).delete()
            File("$path.layer.png").delete()
        }
        bump()
    }

    /** Fichier de vraie oeuvre (jpg). */
    fun artFile(kid: Kid): File {
        val dir = File(filesDir, "dessins")
        dir.mkdirs()
        // Two calls in the same millisecond return the same name.
        return File(dir, "${kid.id}_${System.currentTimeMillis()}.jpg")
    }

    /** Fichier cible pour enregistrer un dessin (png). */
    fun drawingFile(kid: Kid): File {
        val dir = File(filesDir, "dessins")
        dir.mkdirs()
        return File(dir, "${kid.id}_${System.currentTimeMillis()}.png")
    }

    // ── Carnet de l'explorateur : notes d'atelier ──────────────────────────

    /** Ajoute une note d'experience au carnet. */
    fun addExperiment(kid: Kid, id: String, note: String) {
        val key = "exp_${kid.id}"
        val o = JSONObject().put("i", id).put("x", note).put("t", System.currentTimeMillis())
        push(key, o)
    }

    fun experiments(kid: Kid): List<ExpNote> =
        objects(list("exp_${kid.id}")).map {
            ExpNote(it.optString("i"), it.optString("x"), it.optLong("t"))
        }

    fun experimentDone(kid: Kid, id: String) = experiments(kid).any { it.id == id }

    // ── Progression ──────────────────────────────────────────────────────────

    fun skill(kid: Kid, game: String): Int =
        prefs.getInt("skill_${kid.id}_$game", kid.startSkill)

    /** Mise a jour de la competence : 2 bonnes reponses d'affilee
     *  montent d'un cran, 2 ratees descendent d'un cran. Plafond optionnel
     *  (`maxLevel`, 8 par defaut), plancher a 1. */
    fun report(kid: Kid, game: String, success: Boolean, maxLevel: Int = 8) {
        var skill = skill(kid, game)
        val s = prefs.getInt("streak_${kid.id}_$game", 0)
        // The sign of the streak tells successes from failures. A result against the current run
        // restarts it at +1 or -1, so s=3 followed by a failure gives -1.
        var streak = if (success) Math.max(s, 0) + 1 else Math.min(s, 0) - 1
        // The streak is reset after every level change, so the next change again needs two results
        // in a row.
        if (streak >= 2) { skill = min(maxLevel, skill + 1); streak = 0 }
        else if (streak <= -2) { skill = max(1, skill - 1); streak = 0 }
        // Compteur de victoires par jeu.
        val wins = prefs.getInt("wins_${kid.id}_$game", 0) + (if (success) 1 else 0)
        prefs.edit()
            .putInt("skill_${kid.id}_$game", skill)
            .putInt("streak_${kid.id}_$game", streak)
            .putInt("wins_${kid.id}_$game", wins)
            .apply()
        bump()
    }

    /** Niveau « pousse » de l'enfant. */
    fun pousseLevel(kid: Kid): Int {
        // Runs once per kid: an existing level is replaced by 1, a missing one becomes 0.
        val migrated = prefs.getBoolean("pousse1_${kid.id}", false)
        if (!migrated) {
            // Migration unique : une valeur deja presente repart a 1, sinon 0.
            val done = prefs.contains("pousse_${kid.id}")
            prefs.edit().putBoolean("pousse1_${kid.id}", true)
                .putInt("pousse_${kid.id}", if (done) 1 else 0).apply()
        }
        return prefs.getInt("pousse_${kid.id}", 0)
    }

    fun pousseMax(kid: Kid): Int = prefs.getInt("poussemax_${kid.id}", 0)

    fun setPousseLevel(kid: Kid, level: Int) {
        prefs.edit().putInt("pousse_${kid.id}", level)
            .putInt("poussemax_${kid.id}", Math.max(pousseMax(kid), level)).apply()
        bump()
    }

    /** Niveau atteint dans un jeu de logique. */
    fun logicLevel(kid: Kid, game: String): Int =
        prefs.getInt("${game}_${kid.id}", 0)

    fun logicMax(kid: Kid, game: String): Int =
        prefs.getInt("${game}max_${kid.id}", 0)

    fun setLogicLevel(kid: Kid, game: String, level: Int) {
        prefs.edit().putInt("${game}_${kid.id}", level)
            .putInt("${game}max_${kid.id}", Math.max(logicMax(kid, game), level)).apply()
        bump()
    }

    /** Victoires de l'enfant a un jeu. 0 si jamais gagne. */
    fun wins(kid: Kid, game: String): Int =
        prefs.getInt("wins_${kid.id}_$game", 0)

    /** Victoires en absolu, tous jeux confondus. */
    fun totalWins(kid: Kid): Int =
        prefs.all.entries
            .filter { it.key.startsWith("wins_${kid.id}_") }
            .sumOf { (it.value as? Int) ?: 0 }

    /** Codage\u00a0: meilleures étoiles d'un niveau (0 = non gagné). */
    fun codeStars(kid: Kid, level: Int): Int =
        prefs.getInt("code_${kid.id}_$level", 0)

    /** Retient le MEILLEUR score d'un niveau. */
    fun setCodeStars(kid: Kid, level: Int, s: Int) {
        // A lower or equal score is not stored, but bump() still runs.
        if (s > codeStars(kid, level)) prefs.edit().putInt("code_${kid.id}_$level", s).apply()
        bump()
    }

    fun history(kid: Kid, skill: String): String =
        prefs.getString("hist_${kid.id}_$skill", "") ?: ""

    fun attempts(kid: Kid, skill: String): Int =
        prefs.getInt("tries_${kid.id}_$skill", 0)

    /** Enregistre une reponse : historique des 10 dernieres et nombre d'essais. */
    fun record(kid: Kid, skill: String, ok: Boolean) {
        // Keeps the last 10 answers, oldest first: "1111111111" followed by a miss becomes
        // "1111111110".
        val h = (history(kid, skill) + if (ok) "1" else "0").takeLast(10)
        prefs.edit()
            .putString("hist_${kid.id}_$skill", h)
            .putInt("tries_${kid.id}_$skill", attempts(kid, skill) + 1)
            .apply()
        tally(kid, ok)
        bump()
    }

    /** Ajoute des etoiles a un segment. */
    fun addStars(kid: Kid, key: String, n: Int) {
        prefs.edit().putInt("stars_${kid.id}_$key", stars(kid, key) + n).apply()
        bump()
    }

    /** Total des \u00e9toiles de codage, tous niveaux confondus. */
    fun codeTotal(kid: Kid): Int =
        prefs.all.entries
            .filter { it.key.startsWith("code_${kid.id}_") }
            .sumOf { (it.value as? Int) ?: 0 }

    /** Histoires lues : histoires gagn\u00e9es (\u00e9toiles > 0). */
    fun storiesRead(kid: Kid): Int =
        prefs.all.entries
            .filter { it.key.startsWith("stars_${kid.id}_story-") }
            .count { ((it.value as? Int) ?: 0) > 0 }

    /** Etat sauvegarde d'une ile (JSON). */
    fun isleState(kid: Kid, isle: String): String =
        prefs.getString("isle_${kid.id}_$isle", "") ?: ""

    fun setIsleState(kid: Kid, isle: String, json: String) {
        prefs.edit().putString("isle_${kid.id}_$isle", json).apply()
        bump()
    }

    /** Efface les etats d'ile sauvegardes. */
    fun resetIsles(kid: Kid) {
        val edit = prefs.edit()
        // Matching keys are collected first, then all removals go through one edit.
        prefs.all.keys.filter { it.startsWith("isle_${kid.id}_") }.forEach { edit.remove(it) }
        edit.apply()
        bump()
    }

    fun isleDone(kid: Kid, isle: String): Boolean =
        prefs.getBoolean("isledone_${kid.id}_$isle", false)

    /** Marque une ile bouclee et verse ses etoiles une seule fois.
     *  Retourne true si c'etait la premiere fois. */
    fun finishIsle(kid: Kid, isle: String, stars: Int): Boolean {
        if (isleDone(kid, isle)) return false
        // commit() writes the flag synchronously before the stars are paid, so a second call
        // returns false and pays nothing.
        prefs.edit().putBoolean("isledone_${kid.id}_$isle", true).commit()
        earn(kid, stars, true)
        return true
    }

    /** \u00abExploration compl\u00e8te\u00bb d'une \u00eele. */
    fun isleAllDone(kid: Kid, isle: String): Boolean =
        prefs.getBoolean("isleall_${kid.id}_$isle", false)

    fun finishIsleAll(kid: Kid, isle: String, stars: Int): Boolean {
        if (isleAllDone(kid, isle)) return false
        prefs.edit().putBoolean("isleall_${kid.id}_$isle", true).commit()
        earn(kid, stars, true)
        return true
    }

    // ── Livret pédagogique ──────────────────────────────────────────────────

    fun livret(kid: Kid): Int = prefs.getInt("livret_${kid.id}", 0)
    fun livretInterest(kid: Kid): Int = prefs.getInt("livretint_${kid.id}", 0)
    fun livretCents(kid: Kid): Int = prefs.getInt("livretfrac_${kid.id}", 0)
    /** Le « plancher » de la semaine (base des intérêts). */
    fun livretBase(kid: Kid): Int = prefs.getInt("livretmin_${kid.id}", 0).coerceAtMost(livret(kid))
    fun livretLog(kid: Kid): List<JSONObject> = objects(list("livretlog_${kid.id}"))

    /**
     * floorDiv keeps negative days in the right week. The +3 shift puts day 3 and day 4 in
     * different weeks.
     */
    fun weekIndex(day: Long = dayNumber()): Long =
        Math.floorDiv(day + 3, 7)   // semaines qui COMMENCENT le lundi

    /** Règle les intérêts des SEMAINES écoulées (paliers au lundi, rejoués même
     *  app fermée). Retourne l'intérêt gagné. Idempotent. */
    fun livretSettle(kid: Kid): Int {
        val w = weekIndex()
        val key = "livretwk_${kid.id}"
        // On first access, the current week and balance become the reference and nothing is paid.
        // Later calls in the same week return 0, which is what makes settling idempotent.
        if (key !in prefs) {
            // 1er accès : semaine de référence
            prefs.edit().putLong(key, w).putInt("livretmin_${kid.id}", livret(kid)).apply()
            return 0
        }
        val lastWeek = prefs.getLong(key, w)
        if (w <= lastWeek) return 0
        var total = livret(kid)
        var minWeek = prefs.getInt("livretmin_${kid.id}", total).coerceAtMost(total)
        var frac = livretCents(kid)
        // Plafond de rattrapage : jamais plus de 520 semaines d'un coup
        var pay = 0
        var k = lastWeek
        // Catch-up is capped: after more than 520 weeks away, only the last 520 weeks are replayed
        // and earlier ones earn nothing.
        if (w - lastWeek > 520) k = w - 520
        while (k < w) {
            // Interest is 5 % of the week's floor, in hundredths carried over. For example, a
            // floor of 150 with 40 carried gives 790, so 7 is paid and 90 is carried to the next
            // week.
            val exact = frac + minWeek * 5
            val iWeek = exact / 100   // 5 % du plancher de la semaine, en entier
            frac = exact % 100        // reste en centièmes, reporté
            if (iWeek > 0) {
                total += iWeek
                pay += iWeek
                push("livretlog_${kid.id}", JSONObject().put("k", "int").put("n", iWeek)
                    .put("b", total).put("w", k).put("t", now()), 120)
            }
            // From the second replayed week on, no deposit or withdrawal could have happened, so
            // the whole balance becomes the floor.
            minWeek = total             // prochaine semaine : base au lundi = solde
            k++
        }
        prefs.edit().putInt("livret_${kid.id}", total)
            .putInt("livretmin_${kid.id}", minWeek).putInt("livretfrac_${kid.id}", frac)
            .putLong(key, w)
            .putInt("livretint_${kid.id}", livretInterest(kid) + pay)
            .putInt("earnall_${kid.id}", earnedAll(kid) + pay)
            .apply()
        bump()
        return pay
    }

    fun livretDeposit(kid: Kid, n: Int): Int {
        // Pending weeks are settled before money moves, so past interest uses the old floor. A
        // deposit leaves the floor unchanged, so it earns nothing until the next week.
        livretSettle(kid)
        walletInit(kid)
        val w = wallet(kid)
        // The amount is limited by the request, the wallet and the room left under 300. For
        // example, a balance of 280, a wallet of 50 and a request of 40 give 20.
        val put = min(n, min(w, (300 - livret(kid)).coerceAtLeast(0)))   // plafond du livret : 300
        if (put <= 0) return 0
        val b = livret(kid) + put
        prefs.edit().putInt("wallet_${kid.id}", w - put)
            .putInt("livret_${kid.id}", b).apply()
        push("livretlog_${kid.id}",
            JSONObject().put("k", "dep").put("n", put).put("b", b).put("t", now()), 120)
        return put
    }

    fun livretWithdraw(kid: Kid, n: Int): Int {
        livretSettle(kid)
        walletInit(kid)
        val put = min(n, livret(kid))
        if (put <= 0) return 0
        // These reads still see the old balance, since the edit is not applied yet. The floor
        // drops to the new balance if that is lower.
        prefs.edit().putInt("wallet_${kid.id}", wallet(kid) + put)
            .putInt("livret_${kid.id}", livret(kid) - put)
            .putInt("livretmin_${kid.id}",
                minOf(prefs.getInt("livretmin_${kid.id}", livret(kid) - put), livret(kid) - put))
            .apply()
        // Here the edit has been applied, so livret() returns the new balance.
        push("livretlog_${kid.id}", JSONObject().put("k", "ret").put("n", put)
            .put("b", livret(kid)).put("t", now()), 120)
        return put
    }

    // ── Réservation vitrine ─────────────────────────────────────────────────

    fun shopHold(kid: Kid): Hold? {
        val s = prefs.getString("shophold_${kid.id}", null) ?: return null
        // A malformed or incomplete hold reads as no hold.
        val h = runCatching { JSONObject(s).let { Hold(it.getString("i"), it.getInt("p"), it.getLong("u")) } }
            .getOrNull() ?: return null
        // The hold stays valid through its last day, and only while the item is not owned.
        return if (h.until >= dayNumber() && h.id !in shopOwned(kid)) h else null
    }

}
