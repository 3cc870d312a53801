package fr.solnenor.ecole

import android.content.Context
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import java.io.File
import java.security.MessageDigest
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId

// Stored state of the app: preferences, parent code checks, daily and family time
// totals, and lesson review scheduling.
class Store(ctx: Context) {
    private val prefs = ctx.getSharedPreferences("yooz_ecole", Context.MODE_PRIVATE)
    val filesDir: File = ctx.filesDir
    val context: Context = ctx.applicationContext ?: ctx
    /** Horloge en millisecondes, remplaçable. */
    var now: () -> Long = { System.currentTimeMillis() }
    val version: MutableIntState = mutableIntStateOf(0)

    /** Dernier jour vu par [checkNewDay]. */
    private var shownDay = dayNumber()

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

    /** Dernier gain ; null = aucun. */
    private val lastEarn: MutableState<Earn?> = mutableStateOf(null)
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

    private fun perDay(prefix: String, kid: Kid, day: Long): String =
        "${prefix}_${kid.id}_${dayName(day)}"

}
