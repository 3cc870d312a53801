package fr.solnenor.ecole

import android.content.Context
import android.content.SharedPreferences

class Store(ctx: Context) {

    private val prefs: SharedPreferences = ctx.getSharedPreferences("ecole", Context.MODE_PRIVATE)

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

}
