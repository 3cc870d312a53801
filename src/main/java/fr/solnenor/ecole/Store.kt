package fr.solnenor.ecole

import android.content.Context
import android.content.SharedPreferences
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import java.io.File
import java.security.MessageDigest
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.time.temporal.IsoFields
import kotlin.math.max
import kotlin.math.min
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

const val BONUS_CAP = 5
const val CINE_LOG_MAX = 200
const val CINE_SESSION_MIN = 20
const val CINE_UNLOCK_DAYS = 40
const val FORM_BEFORE = "avant145"
const val MATH_DAYS = 3
const val MATH_FORMS = 2
const val MAX_REWARDS = 100
const val TEAM_GOAL = 20

// Complément du nom avec élision : « d'… » devant une voyelle ou un h, sinon « de … ».
fun deName(name: String): String {
    // A blank name has no first letter, so it falls back to "de" with the name left as given; the
    // trim only affects this check.
    val l = name.trim().firstOrNull()?.lowercaseChar() ?: return "de $name"
    // Lowercasing first lets capitals elide too: "Inès" gives "d'Inès", "Tom" gives "de Tom".
    return if (l in "aeiouyhàâäéèêëîïôöùûüœæ") "d'$name" else "de $name"
}

// Enfants de la famille.
val KIDS = listOf(Kid("tom", "Tom", "CM2", "⚽", false, 3),
                  Kid("lina", "Lina", "CE1", "🎨", true, 1))

// Niveaux pour lesquels les histoires se lisent toutes seules.
val AUTO_READ_LEVELS = setOf("CP", "CE1")

// Répétition espacée : les jours d'écart entre deux révisions.
val REVIEW_DAYS = longArrayOf(1, 3, 7, 21)

// Durées de séance proposées pour le cinéma.
val CINE_MINUTES = listOf(10, 15, 20, 30, 45, 60)

val ACTIVITY_KEYS = setOf("mission", "coach", "dictee", "problemes", "tables", "games", "code")

// Stored state of the app: preferences, parent code checks, daily and family time
// totals, and lesson review scheduling.
class Store(ctx: Context) {
    private val prefs = ctx.getSharedPreferences("yooz_ecole", Context.MODE_PRIVATE)
    val filesDir: File = ctx.filesDir
    val context: Context = ctx.applicationContext ?: ctx
    /**
     * The clock is a parameter so that dates stored by setCap6 and the times in Earn come from one
     * source that can be replaced.
     */
    /** Horloge en millisecondes, remplaçable. */
    var now: () -> Long = { System.currentTimeMillis() }
    val version: MutableIntState = mutableIntStateOf(0)

    /** Dernier jour vu par [checkNewDay]. */
    private var shownDay = dayNumber()
    /** Dernier gain ; null = aucun. */
    private val lastEarn: MutableState<Earn?> = mutableStateOf(null)

    init {
        for (k in KIDS) {
            walletInit(k)
            livretSettle(k)
        }
        // Look.sync errors are ignored so that building the Store does not fail.
        runCatching { Look.sync(this) }
    }

    /** Fuseau de référence : le compteur suit l'heure locale du téléphone. */
    private val zone: ZoneId get() = ZoneId.systemDefault()

    /** Le numéro du jour (heure locale) d'un instant, maintenant par défaut. */
    fun dayNumber(ms: Long = now()): Long =
        Instant.ofEpochMilli(ms).atZone(zone).toLocalDate().toEpochDay()

    /** Nom stable d'un jour (AAAA-MM-JJ). */
    private fun dayName(n: Long): String = LocalDate.ofEpochDay(n).toString()

    /** Signale un changement (version) et resynchronise Look ; ses erreurs sont ignorées. */
    private fun bump() { version.intValue++; runCatching { Look.sync(this) } }

    /** Détecte le changement de jour : règle le livret de chaque enfant et rafraîchit. */
    fun checkNewDay(): Boolean {
        val d = dayNumber()
        if (d == shownDay) return false
        shownDay = d
        for (k in KIDS) livretSettle(k)
        bump(); return true
    }

    fun owner(): String = prefs.getString("owner", "") ?: ""
    fun setOwner(id: String) { prefs.edit().putString("owner", id).apply(); bump() }

    fun keepInApp(): Boolean = prefs.getBoolean("keep_in_app", false)
    fun setKeepInApp(on: Boolean) { prefs.edit().putBoolean("keep_in_app", on).apply(); bump() }

    /** Code parent : stocké haché (SHA-256), jamais en clair. */

    fun hasParentCode(): Boolean = (prefs.getString("parent_code", "") ?: "").isNotEmpty()
    /**
     * The hasParentCode check stops an empty stored value from ever matching.
     */
    fun parentCodeIs(code: String): Boolean =
        hasParentCode() && prefs.getString("parent_code", "") == hashCode(code)
    /** Temps restant (ms) avant de pouvoir retenter le code parent. */
    fun parentLockLeftMs(): Long =
        (prefs.getLong("parent_lock_until", 0L) - now()).coerceAtLeast(0L)

    /** Dès la 3e erreur, le code est bloqué 30 s ; à partir de la 6e, cinq minutes. */
    fun tryParentCode(code: String): Boolean {
        // While locked, even the right code is refused and the fail count does not grow.
        if (parentLockLeftMs() > 0) return false
        if (parentCodeIs(code)) {
            // commit writes synchronously, so the reset or lock is on disk before the result is
            // returned.
            prefs.edit().putInt("parent_fails", 0).putLong("parent_lock_until", 0L).commit()
            return true
        }
        // The count only goes back to 0 on success. Example: the 3rd failure locks for 30 000 ms,
        // the 4th and 5th do too, and the 6th and later lock for 300 000 ms.
        val fails = prefs.getInt("parent_fails", 0) + 1
        val lockMs = when {
            fails >= 6 -> 300_000L
            fails >= 3 -> 30_000L
            else -> 0L
        }
        prefs.edit().putInt("parent_fails", fails)
            .putLong("parent_lock_until", if (lockMs > 0) now() + lockMs else 0L).commit()
        return false
    }
    fun setParentCode(code: String) {
        // An empty code stores "", which clears the parent code.
        prefs.edit().putString("parent_code", if (code.isEmpty()) "" else hashCode(code)).apply()
        bump()
    }
    private fun hashCode(code: String): String {
        val d = MessageDigest.getInstance("SHA-256")
            .digest("yooz-learning|$code".toByteArray())
        // Lowercase hex, 64 characters for 32 bytes.
        return d.joinToString("") { "%02x".format(it) }
    }
    /** Niveau courant de l'élève. */
    fun level(kid: Kid): String =
        prefs.getString("level_${kid.id}", kid.defaultLevel) ?: kid.defaultLevel
    fun setLevel(kid: Kid, level: String) {
        prefs.edit().putString("level_${kid.id}", level).apply(); bump()
    }

    /** Meilleur nombre d'étoiles d'une leçon. */
    fun stars(kid: Kid, id: String): Int = prefs.getInt("stars_${kid.id}_$id", 0)
    fun setStars(kid: Kid, id: String, s: Int) {
        val e = prefs.edit()
        // Horodatage (secondes) toujours posé, même sans nouveau record.
        e.putLong("at_${kid.id}_$id", now() / 1000)
        // Only a higher score replaces the best one.
        if (s > stars(kid, id)) e.putInt("stars_${kid.id}_$id", s)
        e.apply(); bump()
    }
    /** Horodatage (secondes) du dernier [setStars] de la leçon ; 0 si aucun. */
    fun lessonAt(kid: Kid, id: String): Long = prefs.getLong("at_${kid.id}_$id", 0L)

    // ── Compteurs quotidiens ─────────────────────────────────────────────────
    /** Clé du compteur d'un jour (date AAAA-MM-JJ), aujourd'hui par défaut. */
    private fun dayKey(kid: Kid, day: String = today()) = "day_${kid.id}_$day"
    fun today(): String = dayName(dayNumber())
    /** [secondes, quêtes, bonnes] du jour. */
    private fun dayGet(kid: Kid, day: String): IntArray {
        val p = prefs.getString(dayKey(kid, day), "") ?: ""
        val n = p.split(",").mapNotNull { it.toIntOrNull() }
        // Missing or malformed fields read as 0, so a new day starts at 0,0,0.
        return IntArray(3) { n.getOrNull(it) ?: 0 }
    }
    private fun dayAdd(kid: Kid, sec: Int, q: Int, ok: Int) {
        val v = dayGet(kid, today())
        prefs.edit().putString(dayKey(kid), "${v[0] + sec},${v[1] + q},${v[2] + ok}").apply()
    }
    /** Une quête de plus, et une bonne si [ok] (secondes inchangées). */
    fun tally(kid: Kid, ok: Boolean) { dayAdd(kid, 0, 1, if (ok) 1 else 0) }
    /** Ajoute des secondes au jour et à la famille [fam]. */
    fun addSeconds(kid: Kid, sec: Int, fam: Famille = Famille.AUTRE) {
        dayAdd(kid, sec, 0, 0)
        // ventilation par familles du jour
        val a = famGet(kid, today())
        // The slot is the enum ordinal, so reordering Famille moves stored seconds to other
        // families.
        a[fam.ordinal] += sec
        prefs.edit().putString("fam_${kid.id}_${today()}", a.joinToString(",")).apply()
    }
    /** Ventilation par familles (ordre de `Famille`), un jour. */
    private fun famGet(kid: Kid, day: String): IntArray {
        val p = prefs.getString("fam_${kid.id}_$day", "") ?: ""
        val n = p.split(",").mapNotNull { it.toIntOrNull() }
        // Older lists with fewer families are padded with 0, and extra fields are dropped.
        return IntArray(Famille.entries.size) { n.getOrNull(it) ?: 0 }
    }
    /** Jours ventilés des 60 derniers jours : jour → secondes par famille. */
    fun familySeconds(kid: Kid): Map<String, IntArray> {
        val cutoff = dayName(dayNumber() - 60)
        val pre = "fam_${kid.id}_"
        // yyyy-MM-dd strings sort like dates, so a string comparison against the cutoff works. The
        // day 60 days back is kept.
        return prefs.all.keys.filter { it.startsWith(pre) && it.removePrefix(pre) >= cutoff }
            .associate { it.removePrefix(pre) to famGet(kid, it.removePrefix(pre)) }
    }
    /** Les sept derniers jours ventilés, cumulés par famille (ordre de `Famille`). */
    fun familyWeek(kid: Kid): IntArray {
        val week = IntArray(Famille.entries.size)
        // Today and the six days before it.
        for (i in 0..6) famGet(kid, dayName(dayNumber() - i)).forEachIndexed { f, s -> week[f] += s }
        return week
    }

    /** Tous les jours avec compteurs, jour → [sec,q,ok].
     *  Efface au passage les compteurs plus vieux que 60 jours : borne
     *  l'encombrement du stockage sans toucher à la progression. */
    fun days(kid: Kid): Map<String, IntArray> {
        val cutoff = LocalDate.ofEpochDay(dayNumber() - 60).toString()  // clés = dates ISO
        val day = "day_${kid.id}_"
        val keys = (listOf(day) + listOf("mis", "misneed", "misfete", "extra", "fam").map { "${it}_${kid.id}_" })
        // Counters under all these prefixes that are older than the cutoff are removed, but only
        // the day_ counters are returned.
        val old = prefs.all.keys.filter { k -> keys.any { k.startsWith(it) && k.removePrefix(it) < cutoff } }
        if (old.isNotEmpty()) {
            val e = prefs.edit(); for (k in old) e.remove(k); e.apply()
        }
        // apply updates the in-memory map at once, so the removed keys no longer show up here.
        return prefs.all.keys
            .filter { it.startsWith(day) && it.removePrefix(day) >= cutoff }
            .associate { it.removePrefix(day) to dayGet(kid, it.removePrefix(day)) }
    }
    fun secondsToday(kid: Kid): Int = dayGet(kid, today())[0]

    // ── Révisions espacées ───────────────────────────────────────────────────
    private fun dueKey(kid: Kid, id: String) = "due_${kid.id}_$id"

    /** Palier de révision atteint par la leçon. */
    fun stage(kid: Kid, id: String): Int = prefs.getInt("rev_${kid.id}_$id", 0)

    /** Jour de la prochaine révision ; 0 = aucune (leçon jamais réussie ou maîtrisée). */
    fun dueDay(kid: Kid, id: String): Long {
        if (stars(kid, id) == 0) return 0L
        // The contains check separates a stored 0 (mastered) from no due day yet.
        if (prefs.contains(dueKey(kid, id))) return prefs.getLong(dueKey(kid, id), 0L)
        // sans échéance enregistrée : premier palier après le dernier passage
        val at = lessonAt(kid, id)
        // The timestamp is stored in seconds, so it is turned back into milliseconds first.
        if (at > 0L) return dayNumber(at * 1000) + REVIEW_DAYS[0]
        return 0L
    }

    /**
     * The range starts at 1, so 0 (never passed or mastered) is never due.
     */
    fun reviewDue(kid: Kid, id: String): Boolean = dueDay(kid, id) in 1L..dayNumber()

    /** Tous les paliers franchis : échéance enregistrée à 0. */
    fun mastered(kid: Kid, id: String): Boolean =
        stars(kid, id) > 0 && prefs.contains(dueKey(kid, id)) && prefs.getLong(dueKey(kid, id), 0L) == 0L

    fun finishLesson(kid: Kid, id: String, s: Int, spaced: Boolean = true, formsOk: Boolean = true) {
        val first = stars(kid, id) == 0
        // Both flags are read before setStars, which raises the stars and rewrites the timestamp
        // that dueDay falls back on.
        val due = reviewDue(kid, id)
        val today = dayNumber()
        setStars(kid, id, s)
        earnLesson(kid, id, s)
        if (!spaced) return
        val e = prefs.edit()
        // Example: at stage size - 2, a due review with s > 1 and formsOk gives stage size - 1,
        // due in REVIEW_DAYS[size - 1] days. The next due success stores 0, which mastered() reads
        // as done.
        if (s > 1 && !first) {
            // une révision réussie fait monter d'un palier ; hors échéance, rien ne bouge
            if (due) {
                val last = REVIEW_DAYS.size - 1
                val next = stage(kid, id) + 1
                // next > last only when next equals REVIEW_DAYS.size, the step that would store a
                // due day of 0 (mastered). Without formsOk the lesson stays on the last stage and
                // comes back REVIEW_DAYS[size - 2] days later.
                if (next > last && !formsOk) {
                    // dernier palier refusé tant que les formes ne sont pas sues
                    e.putInt("rev_${kid.id}_$id", last)
                    e.putLong(dueKey(kid, id), today + REVIEW_DAYS[REVIEW_DAYS.size - 2])
                } else {
                    e.putInt("rev_${kid.id}_$id", next)
                    e.putLong(dueKey(kid, id), if (next < REVIEW_DAYS.size) today + REVIEW_DAYS[next] else 0L)
                }
            }
        } else {
            // première fois ou score faible : retour au premier palier
            e.putInt("rev_${kid.id}_$id", 0)
            e.putLong(dueKey(kid, id), today + REVIEW_DAYS[0])
        }
        e.apply(); bump()
    }

    private fun perDay(prefix: String, kid: Kid, day: Long = dayNumber()): String =
        "${prefix}_${kid.id}_${dayName(day)}"

    // Mission du jour ----------------------------------------------------
    /** Éléments non vides, séparés par des virgules, enregistrés sous cette clé. */
    private fun steps(key: String): Set<String> =
        (prefs.getString(key, "") ?: "").split(",").filter { it.isNotEmpty() }.toSet()

    /** Étapes prévues pour aujourd'hui. */
    fun missionPlan(kid: Kid): List<String> =
        (prefs.getString(perDay("misneed", kid, dayNumber()), "") ?: "").split(",").filter { it.isNotEmpty() }
    fun setMissionPlan(kid: Kid, steps: List<String>) =
        prefs.edit().putString(perDay("misneed", kid, dayNumber()), steps.joinToString(",")).apply()

    fun missionMarked(kid: Kid): Set<String> = steps(perDay("mis", kid, dayNumber()))
    fun markMission(kid: Kid, step: String) {
        val k = perDay("mis", kid, dayNumber()); val had = steps(k)
        // A step already marked is ignored and does not bump. Steps must not contain ','.
        if (step in had) return
        prefs.edit().putString(k, (had + step).joinToString(",")).apply(); bump()
    }
    fun missionComplete(kid: Kid, day: Long = dayNumber()): Boolean = prefs.getBoolean(perDay("misok", kid, day), false)
    fun completeMission(kid: Kid): Boolean {
        // Returning false here keeps the stars and the bonus from being granted twice on the same
        // day.
        if (missionComplete(kid)) return false
        prefs.edit().putBoolean(perDay("misok", kid, dayNumber()), true).putInt("stars_${kid.id}_mission", stars(kid, "mission") + 3).apply()
        // Streak is read after today's flag is written, so today counts. The bonus is 3, or 8 when
        // the streak is a multiple of 7 (7 days in a row gives 3 + 5 = 8).
        val s = streak(kid); val bonus = 3 + (if (s % 7 == 0) 5 else 0)
        earn(kid, bonus, lesson = true)
        return true
    }
    fun takeCelebration(kid: Kid): Boolean {
        val k = perDay("misfete", kid, dayNumber())
        // This returns true at most once per day, and only after the mission is complete.
        if (missionComplete(kid) && !prefs.getBoolean(k, false)) { prefs.edit().putBoolean(k, true).apply(); return true }
        return false
    }
    fun streak(kid: Kid): Int {
        // If today is not done yet, counting starts from yesterday, so an unfinished today does
        // not reset the streak. The count stops at 400 days.
        var d = if (missionComplete(kid, dayNumber())) dayNumber() else dayNumber() - 1; var n = 0
        while (n < 400 && missionComplete(kid, d)) { n++; d -= 1 }
        return n
    }
    fun missionsDone(kid: Kid): Int = stars(kid, "mission") / 3

    // À l'école ----------------------------------------------------------
    fun school(kid: Kid): List<String> = (prefs.getString("school.${kid.id}", "") ?: "").split(",").filter { it.isNotEmpty() }
    /** Cocher/décocher une activité de l'école. */
    fun toggleSchool(kid: Kid, id: String) {
        val s = school(kid)
        // Adding an id past 12 drops the oldest ones. Removing an id takes out its first
        // occurrence.
        val next = if (id in s) s - id else (s + id).takeLast(12)  // garde les 12 derniers choix
        prefs.edit().putString("school.${kid.id}", next.joinToString(",")).apply()
        bump()
    }


    // Limite du jour
    fun dailyLimit(kid: Kid): Int = prefs.getInt("limit.${kid.id}", 0) // minutes/jour ; 0 = pas de limite
    fun setDailyLimit(kid: Kid, minutes: Int) { prefs.edit().putInt("limit.${kid.id}", minutes).apply(); bump() }
    /** Temps bonus accordé pour le jour (minutes). */
    fun extraMinutes(kid: Kid): Int = prefs.getInt(perDay("extra", kid, dayNumber()), 0)
    /**
     * Minutes accumulate for today only. A new day starts again from 0.
     */
    fun addExtraMinutes(kid: Kid, minutes: Int) {
        prefs.edit().putInt(perDay("extra", kid, dayNumber()), extraMinutes(kid) + minutes).apply()
        bump()
    }
    /** Vrai quand l'enfant a dépassé sa limite du jour (+ bonus). */
    fun timeUp(kid: Kid): Boolean = dailyLimit(kid) > 0 && secondsToday(kid) >= (dailyLimit(kid) + extraMinutes(kid)) * 60

    // Jeux après la mission ----------------------------------------------
    fun gamesAfterMission(kid: Kid): Boolean {
        // On the first read for each kid, the setting is forced back to true. The marker stops
        // this from happening again.
        if (!prefs.getBoolean("gamesafter142.${kid.id}", false)) { // migration unique : réactive le réglage
            prefs.edit()
                .putBoolean("gamesafter.${kid.id}", true)
                .putBoolean("gamesafter142.${kid.id}", true)
                .apply()
        }
        return prefs.getBoolean("gamesafter.${kid.id}", true)
    }
    /** Vrai quand les jeux attendent la mission du jour et qu'elle n'est pas encore faite. */
    fun gamesLocked(kid: Kid): Boolean = gamesAfterMission(kid) && !missionComplete(kid)
    fun setGamesAfterMission(kid: Kid, on: Boolean) {
        // The marker is also written here, so a later read cannot overwrite this choice.
        prefs.edit().putBoolean("gamesafter.${kid.id}", on).putBoolean("gamesafter142.${kid.id}", true).apply(); bump()
    }

    // Les maths d'abord --------------------------------------------------
    fun mathFirst(kid: Kid): Boolean {
        // Migration unique pour cet enfant : efface le réglage « maths d'abord ».
        if (kid.id == "alix" && !prefs.getBoolean("mathoff154.${kid.id}", false)) {
            // This runs once, and only for that one id. After it, the setting reads false until it
            // is set again.
            prefs.edit().remove("mathfirst.${kid.id}").putBoolean("mathoff154.${kid.id}", true).apply()
        }
        return prefs.getBoolean("mathfirst.${kid.id}", false)
    }

    /** Des maths pour cet enfant : il est jeune, ou « maths d'abord » est activé. */
    fun hasMaths(kid: Kid): Boolean = kid.young || mathFirst(kid)
    fun setMathFirst(kid: Kid, on: Boolean) {
        // The marker is written so the one-time removal above cannot erase this value.
        prefs.edit().putBoolean("mathfirst.${kid.id}", on).putBoolean("mathoff154.${kid.id}", true).apply(); bump()
    }
    /** Durée minutes par jour. */
    fun mathMinutes(kid: Kid): Int = prefs.getInt("mathdur.${kid.id}", 10)
    fun setMathMinutes(kid: Kid, m: Int) { prefs.edit().putInt("mathdur.${kid.id}", m).apply(); bump() }

    /** Secondes de maths faites ce jour-là (aujourd'hui par défaut). */
    fun mathSeconds(kid: Kid, day: String = today()): Int = prefs.getInt("mathmin_${kid.id}_$day", 0)
    /** Ajoute du temps de maths pour aujourd'hui. */
    fun addMathSeconds(kid: Kid, s: Int) {
        // The state is captured before the write, so bump fires only when the threshold is
        // crossed. With 10 minutes (600 s), 590 + 20 crosses it.
        val day = today(); val before = mathDone(kid)
        prefs.edit().putInt("mathmin_${kid.id}_$day", mathSeconds(kid) + s).apply()
        if (!before && mathDone(kid)) bump()  // seulement quand les maths du jour viennent d'être validées
    }
    /** Maths du jour validées. */
    fun mathDone(kid: Kid): Boolean = mathSeconds(kid) >= mathMinutes(kid) * 60

    // Levée manuelle du passage obligé, pour la journée ------------------
    fun mathLifted(kid: Kid): Boolean = prefs.getBoolean(perDay("mathlift", kid, dayNumber()), false)
    fun liftMaths(kid: Kid) { prefs.edit().putBoolean(perDay("mathlift", kid, dayNumber()), true).apply(); bump() }

    /** Vrai quand « Les maths d'abord » est réglé pour cet enfant MAIS que le temps du jour n'est pas
     *  atteint ET que le passage n'a pas été levé pour la journée. */
    fun mathsLocked(kid: Kid): Boolean = mathFirst(kid) && !mathDone(kid) && !mathLifted(kid)

    // Jours de réussite par notion ---------------------------------------
    fun mathDays(kid: Kid, notion: String): List<String> =
        (prefs.getString("mathok_${kid.id}_$notion", "") ?: "").split(",").filter { it.isNotEmpty() }

    /** Réussite : ajoute le jour s'il n'y est pas. La notion est acquise à 3 jours différents + 2 formes réussies. */
    fun noteMathSuccess(kid: Kid, notion: String) {
        migrateMath(kid)
        // Each day is recorded at most once per notion.
        val days = mathDays(kid, notion); val t = today()
        if (t !in days) { prefs.edit().putString("mathok_${kid.id}_$notion", (days + t).joinToString(",")).apply(); checkMathAcquired(kid, notion); bump() }
    }
    fun mathAcquired(kid: Kid, notion: String): Boolean = mathAcquiredOn(kid, notion) != null
    /** Date où la notion a été MAÎTRISÉE, ou null. */
    fun mathAcquiredOn(kid: Kid, notion: String): String? {
        migrateMath(kid)
        return prefs.getString("mathacq_${kid.id}_$notion", null)
    }
    private fun checkMathAcquired(kid: Kid, notion: String) {
        // Once set, the acquisition date never moves.
        if (prefs.getString("mathacq_${kid.id}_$notion", null) != null) return
        // MAÎTRISÉE = réussi 3 jours différents ET dans au moins 2 formes de réponse
        if (mathDays(kid, notion).size >= 3 && mathFormsOk(kid, notion).size >= 2)
            prefs.edit().putString("mathacq_${kid.id}_$notion", today()).apply()
    }
    /** Formes (réussies) sur cette notion, pour exiger la maîtrise dans au moins 2 contextes. */
    fun mathFormsOk(kid: Kid, notion: String): Set<String> {
        migrateMath(kid)
        return formResults(kid, "math.$notion").filterValues { it.first > 0 }.keys
    }
    /** Note la réussite ou l'échec de la notion dans une FORME. */
    fun noteMathForm(kid: Kid, notion: String, form: String, ok: Boolean) {
        migrateMath(kid); noteForm(kid, "math.$notion", form, ok); checkMathAcquired(kid, notion)
    }

    /** Migration unique : rattache chaque notion déjà réussie à une forme « avant145 », et la marque acquise au 3e jour enregistré. */
    private fun migrateMath(kid: Kid) {
        val v = "mathv145_${kid.id}"
        if (prefs.getBoolean(v, false)) return
        val ed = prefs.edit()
        val pre = "mathok_${kid.id}_"
        // This scans every key with this kid's prefix. It runs once per kid, guarded by the flag
        // written at the end.
        for (k in prefs.all.keys.filter { it.startsWith(pre) }) {
            val n = k.removePrefix(pre); val days = mathDays(kid, n)
            // A form is seeded with one success only when the notion has no form entry yet. That
            // single form counts toward the two-form rule.
            if (days.isNotEmpty() && (prefs.getString("form_${kid.id}_math.$n", null)) == null) ed.putString("form_${kid.id}_math.$n", "avant145:1:0")
            // Days are appended in order, so days[2] is the third recorded day, taken as the
            // acquisition date.
            if (days.size >= 3) ed.putString("mathacq_${kid.id}_$n", days[2])
        }
        ed.putBoolean(v, true).apply()
    }

    // Résultats par forme -----------------------------------------------
    /** Résultats par forme : forme → (réussis, ratés). Stocké « forme:réussis:ratés », entrées séparées par « ; ». */
    fun formResults(kid: Kid, topic: String): Map<String, Pair<Int, Int>> {
        val raw = prefs.getString("form_${kid.id}_$topic", "") ?: ""
        // Entries without exactly three parts are dropped, so an empty string gives an empty map.
        // Counts that are not numbers read as 0.
        return raw.split(";").mapNotNull {
            val p = it.split(":"); if (p.size != 3) null else p[0] to ((p[1].toIntOrNull() ?: 0) to (p[2].toIntOrNull() ?: 0))
        }.toMap()
    }
    fun noteForm(kid: Kid, topic: String, form: String, ok: Boolean) {
        val m = formResults(kid, topic).toMutableMap()
        val cur = m[form] ?: (0 to 0)
        // Form names must not contain ':' or ';', or the stored entry will not parse back.
        m[form] = (if (ok) cur.first + 1 else cur.first) to (if (ok) cur.second else cur.second + 1)
        prefs.edit().putString("form_${kid.id}_$topic", m.entries.joinToString(";") { "${it.key}:${it.value.first}:${it.value.second}" }).apply()
        bump()
    }
    /** La forme la plus ratée (écart ratés − réussis le plus grand), ou null. */
    fun formStuck(kid: Kid, topic: String): String? =
        formResults(kid, topic).filterValues { it.second > it.first }.maxByOrNull { it.value.second - it.value.first }?.key
    /** Valeur enregistrée pour cette notion, ou null si aucune. */
    fun mathScan(kid: Kid, notion: String): Int? { val v = prefs.getInt("mathscan_${kid.id}_$notion", -1); return if (v >= 0) v else null }
    /**
     * Negative values read back as null.
     */
    fun setMathScan(kid: Kid, notion: String, ok: Int) { prefs.edit().putInt("mathscan_${kid.id}_$notion", ok).apply(); bump() }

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
        bump()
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

    // Null both when nothing is stored and when the stored JSON can't be read or lacks "ok" or
    // "ko".
    fun cap6(kid: Kid): Pair<List<String>, List<String>>? {
        val raw = prefs.getString("cap6_${kid.id}", null) ?: return null
        return try {
            val o = org.json.JSONObject(raw)
            Pair(strings(o.getJSONArray("ok")), strings(o.getJSONArray("ko")))
        } catch (e: Throwable) { null }
    }
    // Date du dernier 6x6 enregistré par setCap6.
    fun cap6At(kid: Kid): Long = prefs.getLong("cap6at_${kid.id}", 0L)

    fun setCap6(kid: Kid, ok: List<String>, ko: List<String>) {
        prefs.edit()
            .putString("cap6_${kid.id}", org.json.JSONObject().put("ok", org.json.JSONArray(ok)).put("ko", org.json.JSONArray(ko)).toString())
            .putLong("cap6at_${kid.id}", now()).apply()
        bump()
    }

    /** Revoir cette carte MAINTENANT (hors planning) : son échéance est remise à aujourd'hui. */
    fun reviewNow(kid: Kid, id: String) {
        // A card with no stars is not reviewed, so it gets no due date here.
        if (stars(kid, id) == 0) return
        // Resetting the review count and setting the due day to today puts the card back into
        // today's review.
        prefs.edit().putInt("rev_${kid.id}_$id", 0).putLong(dueKey(kid, id), dayNumber()).apply()
        bump()
    }

    /** Missions tenues sur les 7 derniers jours. */
    fun missionsWeek(kid: Kid): Int =
        (0L..6L).count { missionComplete(kid, dayNumber() - it) }

    private fun walletInit(kid: Kid) {
        // The first time, wallet and lifetime total both start from the stars already held, so
        // older progress is carried over.
        if (!prefs.contains("wallet_${kid.id}"))
            prefs.edit().putInt("wallet_${kid.id}", totalStars(kid))
                    .putInt("earnall_${kid.id}", totalStars(kid)).apply()
    }
    /** Total gagné, toutes époques confondues. */
    fun earnedAll(kid: Kid): Int = prefs.getInt("earnall_${kid.id}", 0)
    fun wallet(kid: Kid): Int = prefs.getInt("wallet_${kid.id}", 0)
    fun bonusCap(kid: Kid): Int = prefs.getInt("bonuscap.${kid.id}", 5)
    // The daily bonus cap is kept within 0..30. The default is 5.
    fun setBonusCap(kid: Kid, n: Int) { prefs.edit().putInt("bonuscap.${kid.id}", n.coerceIn(0, 30)).apply(); bump() }
    fun bonusToday(kid: Kid): Int = prefs.getInt(perDay("bonus", kid), 0)
    fun bonusLeft(kid: Kid): Int = (bonusCap(kid) - bonusToday(kid)).coerceAtLeast(0)
    fun earnedToday(kid: Kid): Int = prefs.getInt(perDay("earn", kid), 0)

    /** Crédite n points. lesson=true → JAMAIS plafonné. Sinon le bonus s'arrête au plafond du jour. */
    fun earn(kid: Kid, n: Int, lesson: Boolean = false): Int {
        // Zero or negative amounts leave the counters and lastEarn unchanged.
        if (n <= 0) return 0
        walletInit(kid)
        // Example: cap 5, 3 bonus already today, n = 4 gives kept = 2, and bonusLeft is 0
        // afterwards.
        val kept = if (lesson) n else minOf(n, bonusLeft(kid))
        val e = prefs.edit()
        if (kept > 0) e.putInt("wallet_${kid.id}", wallet(kid) + kept)
                       .putInt("earnall_${kid.id}", earnedAll(kid) + kept)
                       .putInt(perDay("earn", kid), earnedToday(kid) + kept)
        // Only capped gains count against the bonus cap. Lesson gains still add to today's earned
        // total.
        if (!lesson && kept > 0) e.putInt(perDay("bonus", kid), bonusToday(kid) + kept)
        e.apply()
        // Records both the amount asked for and the amount kept, so the UI can show a gain that
        // was cut by the cap.
        lastEarn.value = Earn(kid.id, n, kept, lesson, bonusLeft(kid), now())
        bump(); return kept
    }

    /** Octroi direct — hors compteurs du jour. */
    fun grant(kid: Kid, n: Int) {
        walletInit(kid)
        // A grant skips the daily counters and the cap, and does not set lastEarn.
        prefs.edit().putInt("wallet_${kid.id}", wallet(kid) + n)
                    .putInt("earnall_${kid.id}", earnedAll(kid) + n).apply()
        bump()
    }

    /** Leçon touchée : +S une seule fois par jour et par skill. */
    fun earnLesson(kid: Kid, id: String, s: Int): Int {
        val k = "lday_${kid.id}_$id"
        // A repeat on the same day still sets lastEarn, with nothing kept and capped = true.
        if (prefs.getLong(k, -1L) == dayNumber()) {
            lastEarn.value = Earn(kid.id, s, 0, true, bonusLeft(kid), now(), again = true)
            return 0
        }
        // The day is marked before crediting, so it counts as used even if earn keeps nothing.
        prefs.edit().putLong(k, dayNumber()).apply()
        return earn(kid, s, lesson = true)
    }

    /** Mini-jeu fini : +S une fois par jour et par jeu. [icons] est reporté dans le dernier gain. */
    fun earnGame(kid: Kid, id: String, s: Int, icons: Boolean = false, capped: Boolean = false): Int {
        val k = "gday_${kid.id}_$id"
        if (prefs.getLong(k, -1L) == dayNumber()) {
            lastEarn.value = Earn(kid.id, s, 0, true, bonusLeft(kid), now(), again = true, game = true, icons = icons)
            return 0
        }
        prefs.edit().putLong(k, dayNumber()).apply()
        // capped=false : le gain passe au-dessus du plafond du jour
        val kept = earn(kid, s, lesson = !capped)
        // earn has just set lastEarn, so this copy adds the game flags to that entry.
        lastEarn.value = lastEarn.value?.copy(game = true, icons = icons)
        return kept
    }

    /** Nombre de victoires de CE jeu (tous jours). */
    fun gameWins(kid: Kid, id: String): Int = prefs.getInt("gwin_${kid.id}_$id", 0)

    /** Compte une victoire de ce jeu — UNE SEULE PAR JOUR.
     *  Renvoie true si la victoire a compté. */
    fun noteGameWin(kid: Kid, id: String): Boolean {
        // The day is stored as the string from today(), not as dayNumber() like the other per-day
        // keys.
        val key = "gwinday_${kid.id}_$id"; val day = today()
        if (prefs.getString(key, null) == day) return false
        prefs.edit().putInt("gwin_${kid.id}_$id", gameWins(kid, id) + 1).putString(key, day).apply()
        bump(); return true
    }

    /** Ce jeu a-t-il déjà rapporté aujourd'hui ? */
    fun gameDoneToday(kid: Kid, id: String): Boolean = prefs.getLong("gday_${kid.id}_$id", -1L) == dayNumber()

    /** « Mes héros » : défaut on. */
    fun heroesOn(kid: Kid): Boolean = prefs.getBoolean("heros.${kid.id}", true)
    fun setHeroesOn(kid: Kid, on: Boolean) { prefs.edit().putBoolean("heros.${kid.id}", on).apply(); bump() }

    // ── Montessori : défaut = on ; la préférence liste les ids coupés.
    fun montessoriOn(kid: Kid, id: String): Boolean =
        id !in (prefs.getString("montessori.${kid.id}", "") ?: "").split(",")

    fun setMontessori(kid: Kid, id: String, on: Boolean) {
        // Empty entries are dropped and the set removes duplicates, so the stored list holds each
        // id at most once.
        val off = (prefs.getString("montessori.${kid.id}", "") ?: "").split(",").filter { it.isNotEmpty() }.toMutableSet()
        if (on) off.remove(id) else off.add(id)
        prefs.edit().putString("montessori.${kid.id}", off.joinToString(",")).apply()
        bump()
    }

    /** « Nos blocs » : défaut on. */
    fun blocsOn(kid: Kid): Boolean = prefs.getBoolean("blocson.${kid.id}", true)
    fun setBlocsOn(kid: Kid, on: Boolean) { prefs.edit().putBoolean("blocson.${kid.id}", on).apply(); bump() }
    fun blocsDone(kid: Kid): Int = prefs.getInt("blocsdone_${kid.id}", 0)
    fun setBlocsDone(kid: Kid, n: Int) { prefs.edit().putInt("blocsdone_${kid.id}", n).apply(); bump() }

    /** « Une Question ? » : défaut on. */
    fun askOn(kid: Kid): Boolean = prefs.getBoolean("askon.${kid.id}", true)

    /** L'écran chambre : défaut on. */
    fun roomOn(): Boolean = prefs.getBoolean("room_on", true)
    fun setRoomOn(on: Boolean) { prefs.edit().putBoolean("room_on", on).apply(); bump() }

    /** « Appuie ensemble » : +1 ⭐ (bonus plafonné) par programme et par jour. */
    fun earnDuo(kid: Kid, n: Int): Int {
        val k = "duoday_${kid.id}_$n"
        // Returns 0 both when the day is already used and when the cap leaves nothing.
        if (prefs.getLong(k, -1L) == dayNumber()) return 0
        prefs.edit().putLong(k, dayNumber()).apply()
        return earn(kid, 1)
    }
    /** Le Voyage Duo : l'île touchée vaut UNE ⭐ par jour (bonus plafonné).
     *  -1 = déjà notée aujourd'hui. */
    fun earnDuoIsle(kid: Kid, isle: String): Int {
        val k = "duoisle_${kid.id}_$isle"
        // -1 tells "already noted today" apart from 0, which means the cap kept nothing.
        if (prefs.getLong(k, -1L) == dayNumber()) return -1
        prefs.edit().putLong(k, dayNumber()).apply()
        return earn(kid, 1)
    }
    fun setAskOn(kid: Kid, on: Boolean) { prefs.edit().putBoolean("askon.${kid.id}", on).apply(); bump() }
    fun askCap(kid: Kid): Int = prefs.getInt("askcap.${kid.id}", 10)
    // The question cap is kept within 1..50. The default is 10.
    fun setAskCap(kid: Kid, n: Int) { prefs.edit().putInt("askcap.${kid.id}", n.coerceIn(1, 50)).apply(); bump() }

    /** Le défi est-il réussi ce jour-là (aujourd'hui par défaut) ? */
    fun defiOk(kid: Kid, day: Long = dayNumber()): Boolean = prefs.getLong("defiok_${kid.id}", -1L) == day
    fun setDefiOk(kid: Kid) {
        prefs.edit().putLong("defiok_${kid.id}", dayNumber())
            .putInt("defiwins_${kid.id}", defiWins(kid) + 1).apply(); bump()
    }
    /** Nombre de défis réussis. */
    fun defiWins(kid: Kid): Int = prefs.getInt("defiwins_${kid.id}", 0)
    /** Tentatives du jour (compteur journalier). */
    fun defiTries(kid: Kid): Int =
        if (prefs.getLong("defitryday_${kid.id}", -1L) == dayNumber()) prefs.getInt("defitry_${kid.id}", 0) else 0
    fun addDefiTry(kid: Kid) {
        // defiTries still sees the old day here, so the first try on a new day starts again at 1.
        prefs.edit().putLong("defitryday_${kid.id}", dayNumber())
            .putInt("defitry_${kid.id}", defiTries(kid) + 1).apply()
    }
    fun defiBonusToday(kid: Kid): Boolean = prefs.getLong("defibonus_${kid.id}", -1L) == dayNumber()

    /** Le bonus du jour (non plafonné) : +1 ⭐ par jour,
     *  une fois le défi du jour réussi. */
    fun earnDefiBonus(kid: Kid): Int {
        // Needs today's challenge to be passed, and pays only once per day. The credit is not
        // capped.
        if (defiBonusToday(kid) || !defiOk(kid)) return 0
        prefs.edit().putLong("defibonus_${kid.id}", dayNumber()).apply()
        return earn(kid, 1, lesson = true)
    }

    // ── Son des modules : défaut = on ; la préférence liste les ids coupés.
    fun sonsOn(kid: Kid, id: String): Boolean =
        id !in (prefs.getString("sons.${kid.id}", "") ?: "").split(",")

    fun setSons(kid: Kid, id: String, on: Boolean) {
        val off = (prefs.getString("sons.${kid.id}", "") ?: "").split(",").filter { it.isNotEmpty() }.toMutableSet()
        if (on) off.remove(id) else off.add(id)
        prefs.edit().putString("sons.${kid.id}", off.joinToString(",")).apply(); bump()
    }

    /** Palier de la carte : 0 sans étoile · 1 vue · 2 étape ≥ 2 · 3 maîtrisée. */
    fun cardTier(kid: Kid, id: String): Int {
        // No stars means tier 0, even if the card is marked as mastered.
        if (stars(kid, id) == 0) return 0
        if (mastered(kid, id)) return 3
        if (stage(kid, id) >= 2) return 2
        return 1
    }

    // ── Cartes vues : id → compteur, stocké en JSON
    fun cardsSeen(kid: Kid): Map<String, Int> = try {
        // If the stored JSON can't be read, this returns an empty map.
        val o = org.json.JSONObject(prefs.getString("cardseen_${kid.id}", "{}") ?: "{}")
        o.keys().asSequence().associateWith { o.getInt(it) }
    } catch (t: Throwable) { emptyMap() }

    // Tells "never saved" apart from a saved empty map, which cardsSeen cannot do.
    fun hasCardsSeen(kid: Kid): Boolean = prefs.contains("cardseen_${kid.id}")

    fun setCardsSeen(kid: Kid, m: Map<String, Int>) {
        prefs.edit().putString("cardseen_${kid.id}", org.json.JSONObject(m as Map<*, *>).toString()).apply()
    }

    /**
     * An empty stored string splits to one empty item, which the filter drops. Ids must not
     * contain commas.
     */
    fun cardsNew(kid: Kid): Set<String> =
        (prefs.getString("cardnew_${kid.id}", "") ?: "")
            .split(",").filter { it.isNotEmpty() }.toSet()
    fun setCardsNew(kid: Kid, s: Set<String>) {
        prefs.edit().putString("cardnew_${kid.id}", s.joinToString(",")).apply(); bump()
    }

    fun worldName(kid: Kid): String =
        prefs.getString("worldname.${kid.id}", "") ?: ""
    fun setWorldName(kid: Kid, n: String) {
        prefs.edit().putString("worldname.${kid.id}", n.trim().take(24)).apply(); bump()
    }

    fun buddyName(kid: Kid): String =
        prefs.getString("buddyname.${kid.id}", "") ?: ""
    fun setBuddyName(kid: Kid, n: String) {
        prefs.edit().putString("buddyname.${kid.id}", n.trim().take(16)).apply(); bump()
    }

    fun worldSeen(kid: Kid): Int = prefs.getInt("worldseen_${kid.id}", 0)
    /**
     * The seen counters do not call bump().
     */
    fun setWorldSeen(kid: Kid, n: Int) { prefs.edit().putInt("worldseen_${kid.id}", n).apply() }
    fun buddySeen(kid: Kid): Int = prefs.getInt("buddyseen_${kid.id}", 0)
    fun setBuddySeen(kid: Kid, n: Int) { prefs.edit().putInt("buddyseen_${kid.id}", n).apply() }
    fun serialSeen(kid: Kid): Int = prefs.getInt("serialseen_${kid.id}", 0)
    fun setSerialSeen(kid: Kid, n: Int) { prefs.edit().putInt("serialseen_${kid.id}", n).apply() }

    fun shopOwned(kid: Kid): Set<String> =
        (prefs.getString("shopown_${kid.id}", "") ?: "")
            .split(",").filter { it.isNotEmpty() }.toSet()

    fun shopEquipped(kid: Kid, slot: String): String? =
        prefs.getString("shopeq_${kid.id}_$slot", null)

    fun shopEquip(kid: Kid, slot: String, id: String?) {
        prefs.edit().apply {
            // A null id empties the slot.
            if (id == null) remove("shopeq_${kid.id}_$slot") else putString("shopeq_${kid.id}_$slot", id)
        }.apply(); bump()
    }

    /** Grant for free. */
    fun giveItem(kid: Kid, id: String) {
        // A duplicate grant is a no-op and does not notify.
        if (id in shopOwned(kid)) return
        prefs.edit().putString("shopown_${kid.id}", (shopOwned(kid) + id).joinToString(",")).apply()
        bump()
    }

    /**
     * Any parse error yields an empty list, so the next addFluence overwrites the stored history
     * with the new run alone.
     */
    fun fluenceHistory(kid: Kid): List<FluenceRun> = try {
        val a = JSONArray(prefs.getString("fluence_${kid.id}", "[]") ?: "[]")
        (0 until a.length()).map { i ->
            val o = a.getJSONObject(i)
            // Entries without "m" load with no missed words.
            val m = o.optJSONArray("m")
            FluenceRun(o.getLong("d"), o.getString("t"), o.getInt("w"), o.getInt("a"),
                if (m == null) emptyList() else (0 until m.length()).map { m.getString(it) })
        }
    } catch (e: Throwable) { emptyList() }

    fun addFluence(kid: Kid, r: FluenceRun) {
        // Only the newest 40 runs are kept.
        val all = (fluenceHistory(kid) + r).takeLast(40)
        val a = JSONArray()
        for (f in all) a.put(JSONObject().put("d", f.day).put("t", f.text).put("w", f.wpm).put("a", f.acc)
            .put("m", JSONArray(f.missed)))
        prefs.edit().putString("fluence_${kid.id}", a.toString()).apply(); bump()
    }

    fun fluenceBest(kid: Kid, text: String): Int =
        fluenceHistory(kid).filter { it.text == text }.maxOfOrNull { it.wpm } ?: 0

    /**
     * A non-positive bonusCap falls back to 5. That gives an unlock price of 200 and a session
     * price of 3.
     */
    private fun cineCap(kid: Kid) = bonusCap(kid).let { if (it > 0) it else 5 }

    /** Default prices, used while no price is stored. */
    fun cineUnlockFormula(kid: Kid) = cineCap(kid) * 40
    fun cineSessionFormula(kid: Kid) = (cineCap(kid) + 1) / 2
    fun cineUnlockPrice(kid: Kid) =
        prefs.getInt("cineunlock.${kid.id}", -1).let { if (it < 0) cineUnlockFormula(kid) else it }
    fun cineSessionPrice(kid: Kid) =
        prefs.getInt("cinesession.${kid.id}", -1).let { if (it < 0) cineSessionFormula(kid) else it }
    fun setCineUnlockPrice(kid: Kid, n: Int) {
        prefs.edit().putInt("cineunlock.${kid.id}", n.coerceIn(-1, 5000)).apply(); bump()
    }
    fun setCineSessionPrice(kid: Kid, n: Int) {
        prefs.edit().putInt("cinesession.${kid.id}", n.coerceIn(-1, 500)).apply(); bump()
    }

    /** ON unless a parent paused it. */
    fun cineOn(kid: Kid) = prefs.getBoolean("cineon.${kid.id}", true)
    fun setCineOn(kid: Kid, on: Boolean) { prefs.edit().putBoolean("cineon.${kid.id}", on).apply(); bump() }
    /** 20 minutes unless the stored value is one of [CINE_MINUTES]. */
    fun cineMinutes(kid: Kid): Int =
        prefs.getInt("cinemin.${kid.id}", 20).let { if (it in CINE_MINUTES) it else 20 }
    fun setCineMinutes(kid: Kid, m: Int) { prefs.edit().putInt("cinemin.${kid.id}", m).apply(); bump() }

    /** Inverted so a new channel defaults ON: set = off. */
    fun cineOff(kid: Kid): Set<String> =
        (prefs.getString("cineoff.${kid.id}", "") ?: "")
            .split(",").filter { it.isNotEmpty() }.toSet()
    fun setCineChannel(kid: Kid, id: String, on: Boolean) {
        // Sorting keeps the stored string the same for the same set.
        prefs.edit().putString("cineoff.${kid.id}", (if (on) cineOff(kid) - id else cineOff(kid) + id)
            .sorted().joinToString(",")).apply(); bump()
    }

    fun cineUnlocked(kid: Kid) = prefs.getBoolean("cineown_${kid.id}", false)

    fun cinePaidToday(kid: Kid) = prefs.getInt(perDay("cinebudget", kid), 0) > 0
    fun cineBudgetToday(kid: Kid) = prefs.getInt(perDay("cinebudget", kid), 0)
    fun cineUsedToday(kid: Kid) = prefs.getInt(perDay("cineused", kid), 0)
    fun cineLeftMs(kid: Kid): Long =
        if (!cinePaidToday(kid)) 0L
        else ((cineBudgetToday(kid) * 60 - cineUsedToday(kid)) * 1000L).coerceAtLeast(0)
    fun cineActive(kid: Kid) = cineLeftMs(kid) > 0
    fun cineDoneToday(kid: Kid) = cinePaidToday(kid) && cineLeftMs(kid) <= 0

    /** How many more stars until the action can be bought; 0 when it already can. */
    fun cineMissing(kid: Kid, price: Int) = (price - wallet(kid)).coerceAtLeast(0)
    fun cineSessionCost(kid: Kid) = cineSessionPrice(kid)

    private fun cineLog(kid: Kid) = list("cinelog_${kid.id}")
    fun cineSessions(kid: Kid) = objects(cineLog(kid)).map {
        CineUse(it.optString("k"), it.optInt("c"), it.optLong("t"), it.optInt("m"), it.optInt("s"))
    }
    fun cineSpent(kid: Kid) = prefs.getInt("cinespent_${kid.id}", 0)

    /** Pay the one-time price from the wallet; true once unlocked. */
    fun cineUnlock(kid: Kid): Boolean {
        if (cineUnlocked(kid)) return true
        walletInit(kid)
        val p = cineUnlockPrice(kid)
        if (wallet(kid) < p) return false
        val log = cineLog(kid).put(JSONObject().put("k", "unlock").put("c", p).put("t", now()))
        // commit() writes synchronously, so the unlock flag and the wallet deduction are stored
        // together before true is returned.
        prefs.edit().putBoolean("cineown_${kid.id}", true)
            .putInt("wallet_${kid.id}", wallet(kid) - p)
            .putInt("spent_${kid.id}", spent(kid) + p)
            .putInt("cinespent_${kid.id}", cineSpent(kid) + p)
            .putString("cinelog_${kid.id}", log.toString()).commit(); bump()
        return true
    }

    enum class CineStart { OK, RESUMED, LOCKED, NO_STARS, DAY_CAP }
    /** Open today's budget at the session price. Re-opening the same day never re-charges. */
    fun cineStart(kid: Kid): CineStart {
        // The paid-today check comes before the lock and wallet checks, so a second start on the
        // same day never charges again. It returns RESUMED while time is left and DAY_CAP once the
        // budget is used up.
        if (cinePaidToday(kid)) return if (cineActive(kid)) CineStart.RESUMED else CineStart.DAY_CAP
        if (!cineUnlocked(kid)) return CineStart.LOCKED
        walletInit(kid)
        val price = cineSessionCost(kid)
        if (wallet(kid) < price) return CineStart.NO_STARS
        val minutes = cineMinutes(kid)
        val log = cineLog(kid).put(JSONObject().put("k", "day").put("c", price)
            .put("t", now()).put("m", minutes).put("s", 0))
        // Keep only the last 200 log entries.
        val trimmed = JSONArray(); for (i in (maxOf(0, log.length() - 200) until log.length())) trimmed.put(log.get(i))
        // The per-day keys start today's budget, with zero seconds used. commit() writes
        // synchronously, so the wallet deduction is on disk before OK is returned.
        prefs.edit().putInt(perDay("cinebudget", kid), minutes).putInt(perDay("cineused", kid), 0)
            .putInt("wallet_${kid.id}", wallet(kid) - price)
            .putInt("spent_${kid.id}", spent(kid) + price)
            .putInt("cinespent_${kid.id}", cineSpent(kid) + price)
            .putString("cinelog_${kid.id}", trimmed.toString()).commit(); bump()
        return CineStart.OK
    }

    /** Add watched seconds, capped at today's budget, and record them in today's log entry.
     * Reaching the cap notifies listeners. */
    fun cineAddWatch(kid: Kid, seconds: Int) {
        // Non-positive seconds, or a day with no budget opened, change nothing.
        if (seconds <= 0 || !cinePaidToday(kid)) return
        // The used time is capped at the budget in seconds. For example, with a 20-minute budget,
        // 1190 + 30 is stored as 1200.
        val used = (cineUsedToday(kid) + seconds).coerceAtMost(cineBudgetToday(kid) * 60)
        val log = cineLog(kid)
        // The last "day" entry.
        val last = (log.length() - 1 downTo 0).firstOrNull { log.optJSONObject(it)?.optString("k") == "day" }
        if (last != null) log.getJSONObject(last).put("s", used)
        prefs.edit().putInt(perDay("cineused", kid), used)
            .putString("cinelog_${kid.id}", log.toString()).apply()
        // Listeners are notified only on reaching the cap, not on every added second.
        if (used >= cineBudgetToday(kid) * 60) bump()
    }

    /** IDs des sorties déjà vues par cet enfant. */
    fun cineSeen(kid: Kid) =
        (prefs.getString("cineseen_${kid.id}", "") ?: "")
            .split(",").filter { it.isNotEmpty() }.toSet()

    fun cineHidden(kid: Kid) =
        (prefs.getString("cinehide_${kid.id}", "") ?: "")
            .split(",").filter { it.isNotEmpty() }.toSet()

    /** Marque cette sortie comme vue par l'enfant. */
    fun cineMarkSeen(kid: Kid, id: String) {
        // A duplicate is ignored, and no bump() follows.
        if (id in cineSeen(kid)) return
        prefs.edit().putString("cineseen_${kid.id}", (cineSeen(kid) + id).joinToString(",")).apply()
        bump()
    }

    /**
     * @param known les IDs encore connus.
     * Les sorties vues passent dans les masquées, et seuls les IDs encore
     * connus sont gardés : la liste ne grossit donc pas pour rien.
     */
    fun cineRefreshed(known: Set<String>) {
        // Reads below still see the old values, since these edits are not applied until the end.
        val e = prefs.edit()
        for (kid in KIDS) {
            e.putString("cinehide_${kid.id}",
                (cineHidden(kid) + cineSeen(kid)).intersect(known).sorted().joinToString(","))
            e.putString("cineseen_${kid.id}",
                cineSeen(kid).intersect(known).sorted().joinToString(","))
        }
        e.apply(); bump()
    }

    /**
     * Rapport pour les parents : chaque séance, son heure de début, sa durée
     * prévue et vue, ses étoiles, plus l'état et le coût du déblocage.
     */
    fun cineReport(kid: Kid): JSONObject {
        val sessions = cineSessions(kid)
        val jours = JSONArray()
        // Unlock entries are left out of the list and reported separately below.
        for (u in sessions.filter { it.kind == "day" || it.kind == "session" }) {
            jours.put(JSONObject()
                .put("type",                  if (u.kind == "day") "jour" else "seance")
                .put("debut",                 u.at)
                .put("minutes_prevues",       u.minutes)
                .put("secondes_passees",      u.seconds)
                .put("etoiles",               u.cost))
        }
        // Only the first unlock is reported. Without one, cost and date are 0.
        val deblocage = sessions.firstOrNull { it.kind == "unlock" }
        return JSONObject()
            .put("debloque",                  cineUnlocked(kid))
            .put("prix_deblocage",            cineUnlockPrice(kid))
            .put("prix_du_jour",              cineSessionPrice(kid))
            .put("minutes_par_jour",          cineMinutes(kid))
            .put("minutes_aujourdhui",        cineBudgetToday(kid))
            .put("secondes_utilisees_aujourdhui", cineUsedToday(kid))
            .put("secondes_utilisees_total",  sessions
                    .filter { it.kind != "unlock" }.sumOf { it.seconds })
            .put("etoiles_depensees",         cineSpent(kid))
            .put("etoiles_deblocage",         deblocage?.cost ?: 0)
            .put("deblocage_le",              deblocage?.at ?: 0L)
            .put("jours",                     jours)
    }

    /* ---------- Calendrier de l'Avent ---------- */

    /** Les cases ouvertes sont par année. */
    fun adventOpened(kid: Kid, year: Int): Set<Int> =
        (prefs.getString("advent${year}_${kid.id}", "") ?: "")
            .split(",").mapNotNull { it.toIntOrNull() }.toSet()

    fun setAdventOpened(kid: Kid, year: Int, day: Int) {
        prefs.edit().putString("advent${year}_${kid.id}",
            (adventOpened(kid, year) + day).sorted().joinToString(",")).apply()
        bump()
    }

    /** Dernier jour-calendrier dont l'enfant a été averti. */
    fun adventAnnounced(kid: Kid): Long = prefs.getLong("adventsaid_${kid.id}", -1)
    fun setAdventAnnounced(kid: Kid, day: Long) {
        prefs.edit().putLong("adventsaid_${kid.id}", day).apply()
    }

    /* ---------- Boutique ---------- */

    /** Achat en une seule écriture : propriété, portefeuille et dépenses ensemble. */
    fun shopBuy(kid: Kid, id: String, cost: Int): Boolean {
        walletInit(kid)
        // walletInit runs first so that wallet() has a value. Failing either check returns false
        // without writing anything.
        if (id in shopOwned(kid) || wallet(kid) < cost) return false
        // One edit, so ownership, wallet and spending are applied together.
        prefs.edit()
            .putString("shopown_${kid.id}", (shopOwned(kid) + id).joinToString(","))
            .putInt("wallet_${kid.id}", wallet(kid) - cost)
            .putInt("spent_${kid.id}", spent(kid) + cost)
            .apply(); bump()
        return true
    }

    /* ---------- Le match du week-end ----------
       Un match par semaine, ouvert le vendredi, samedi et dimanche. */

    /** Clé de semaine ISO : année puis numéro de semaine sur deux chiffres. */
    fun weekKey(day: Long = dayNumber()) =
        LocalDate.ofEpochDay(day).let {
            "%d%02d".format(
                it.get(IsoFields.WEEK_BASED_YEAR),
                it.get(IsoFields.WEEK_OF_WEEK_BASED_YEAR))
        }

    /** Lundi = 1 … Dimanche = 7. */
    fun weekDay(day: Long = dayNumber()) =
        LocalDate.ofEpochDay(day).dayOfWeek.value

    /** Le match ne se joue que vendredi, samedi et dimanche. */
    fun matchOpen(): Boolean = weekDay() >= 5

    /** Nombre de jours avant le prochain week-end, 0 si on y est. */
    fun daysToMatch(): Int = (5 - weekDay()).coerceAtLeast(0)

    fun matchPlayed(kid: Kid): Boolean =
        prefs.getBoolean("match_${kid.id}_${weekKey()}", false)

    fun matchWins(kid: Kid) = prefs.getInt("matchwins_${kid.id}", 0)
    fun matchesPlayed(kid: Kid) = prefs.getInt("matchn_${kid.id}", 0)

    /** @return false si le match de cette semaine est déjà joué */
    fun finishMatch(kid: Kid, won: Boolean): Boolean {
        val key = "match_${kid.id}_${weekKey()}"
        // The key includes the week, so this allows one match per child per ISO week.
        if (prefs.getBoolean(key, false)) return false
        prefs.edit()
            .putBoolean(key, true)
            .putInt("matchn_${kid.id}", matchesPlayed(kid) + 1)
            .putInt("matchwins_${kid.id}", matchWins(kid) + if (won) 1 else 0)
            .apply()
        // Three stars on every finish, plus one free pack for a win.
        earn(kid, 3, lesson = true)
        if (won) addFreePacks(kid, 1)
        bump()
        return true
    }

    /* ---------- Tous ensemble ----------
       Les points de tous les enfants s'additionnent vers un objectif commun
       de la semaine : une leçon réussie compte un point, une journée de
       mission complète en compte deux. */

    /** @return les points de CETTE semaine pour cet enfant */
    fun teamPoints(kid: Kid, week: String = weekKey()): Int {
        val today = dayNumber()
        // Monday is derived from today, not from the week argument: on a Wednesday weekDay() is 3,
        // so monday = today - 2.
        val monday = today - (weekDay() - 1)
        // Counts lessons whose stored time (epoch seconds, hence the * 1000) falls between that
        // Monday and today and that have at least one star.
        var pts = prefs.all.count { (k, v) ->
            k.startsWith("at_${kid.id}_") && v is Long && v > 0 &&
            dayNumber(v * 1000) in monday..today &&
            k.removePrefix("at_${kid.id}_").let { isLessonId(it) && stars(kid, it) > 0 }
        }
        for (d in monday..today) if (missionComplete(kid, d)) pts += 2
        // Any week other than the current one yields 0.
        return if (week == weekKey()) pts else 0
    }

    /** État d'équipe enregistré, null s'il est illisible. */
    fun teamState(): JSONObject? =
        runCatching { JSONObject(prefs.getString("team", "") ?: "") }.getOrNull()
    fun setTeamState(o: JSONObject) { prefs.edit().putString("team", o.toString()).apply(); bump() }

    /**
     * Falls back to 20 when the state is unreadable, belongs to another week, or holds a goal of
     * zero or less.
     */
    fun teamGoal(): Int = teamState()?.takeIf { it.optString("w") == weekKey() }?.optInt("goal", 20)?.takeIf { it > 0 } ?: 20

    /** Points de la semaine : le plus grand des points locaux et de ceux de l'état d'équipe. */
    fun teamPointsOf(kid: Kid): Int {
        val remote = teamState()?.takeIf { it.optString("w") == weekKey() }
            ?.optJSONObject("pts")?.optInt(kid.id, 0) ?: 0
        // Takes the larger of the two rather than their sum, so points already copied into the
        // team state are not counted twice.
        return maxOf(teamPoints(kid), remote)
    }

    fun teamClaimed(kid: Kid) = prefs.getBoolean("teamok_${kid.id}_${weekKey()}", false)

    /** Une seule fois par enfant et par semaine, quand l'objectif commun est atteint. */
    fun claimTeam(kid: Kid): Boolean {
        if (teamClaimed(kid)) return false
        // The goal is shared, so every child's points are summed against it.
        if (KIDS.sumOf { teamPointsOf(it) } < teamGoal()) return false
        prefs.edit()
            .putBoolean("teamok_${kid.id}_${weekKey()}", true)
            .putInt("teamwins_${kid.id}", teamWins(kid) + 1)
            .apply()
        grant(kid, 5)
        addFreePacks(kid, 1)
        return true
    }

    fun teamWins(kid: Kid) = prefs.getInt("teamwins_${kid.id}", 0)

    /* ---------- Messages des parents ---------- */

    /** Liste vide si les messages enregistrés sont illisibles. */
    fun messages(): List<ParentMsg> = runCatching {
        val a = JSONArray(prefs.getString("msgs", "[]") ?: "[]")
        (0 until a.length()).map { a.getJSONObject(it) }.map { o ->
            ParentMsg(
                o.getString("id"), o.optString("to", "all"),
                o.optString("from", "Papa"), o.optString("text"),
                o.optLong("at") * 1000,
                o.optString("goal").takeIf { it == "lessons" || it == "missions" },
                o.optInt("n"), o.optLong("until"),
                o.optInt("stars"),
            )
        }
    }.getOrDefault(emptyList())

    fun setMessages(a: JSONArray) { prefs.edit().putString("msgs", a.toString()).apply(); bump() }

    /** Les messages pour cet enfant, du plus récent au plus ancien. */
    fun messagesFor(kid: Kid): List<ParentMsg> =
        messages().filter { it.to == "all" || it.to == kid.id }.sortedByDescending { it.at }

    /* ---- Les réactions d'émoji ----
       Chaque réaction est gardée par enfant et par message, et ajoutée à la
       liste "msgr_pending" sous la forme id:enfant:émoji jusqu'à son envoi. */

    fun msgReaction(kid: Kid, id: String): String =
        prefs.getString("msgr_${kid.id}_${id}", "") ?: ""

    fun reactToMsg(kid: Kid, id: String, emoji: String) {
        prefs.edit()
            .putString("msgr_${kid.id}_${id}", emoji)
            .putString("msgr_pending", (msgPending() + "$id:${kid.id}:$emoji").joinToString(","))
            .apply()
        bump()
    }

    fun msgPending(): List<String> =
        (prefs.getString("msgr_pending", "") ?: "").split(",").filter { it.isNotEmpty() }

    fun clearMsgPending(sent: List<String>) {
        // Removes only the entries that were sent, so reactions added since are kept.
        prefs.edit().putString("msgr_pending", (msgPending() - sent.toSet()).joinToString(",")).apply()
    }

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
    private fun objects(a: JSONArray): List<JSONObject> = a.objects()
    private fun strings(a: JSONArray): List<String> = a.strings()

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

    // Drawing files, experiments,
    // skill and win records, stars and totals, isle progress, and the livret savings account.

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

    /** Record d'un niveau d'un jeu de logique : le moins de coups ; null tant qu'il n'est pas gagné. */
    fun logicBest(kid: Kid, game: String, level: Int): Int? =
        prefs.getInt("${game}best_${kid.id}_$level", 0).takeIf { it > 0 }

    fun setLogicBest(kid: Kid, game: String, level: Int, moves: Int) {
        if (logicBest(kid, game, level)?.let { moves < it } != false)
            prefs.edit().putInt("${game}best_${kid.id}_$level", moves).apply()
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

    companion object {
        /** Les étoiles d'un score sur 3, pleines puis vides : 2 donne « ★★☆ ». */
        fun stars(n: Int): String = "★".repeat(n.coerceIn(0, 3)) + "☆".repeat(3 - n.coerceIn(0, 3))
    }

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
        bump()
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
        bump()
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

    // It holds the per-child logs of shop purchases, quiz answers, real-life missions, stand days,
    // weekly stand settlements and preferences, the economy report, the reset of one child's data,
    // and the nested value types.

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

    data class FluenceRun(val day: Long, val text: String, val wpm: Int, val acc: Int, val missed: List<String>)

    data class ListPlace(val filter: String?, val key: String?, val offset: Int)
}
