package fr.solnenor.ecole

import android.content.SharedPreferences
import java.time.LocalDate
import java.time.temporal.IsoFields
import org.json.JSONArray
import org.json.JSONObject

class Store(private val prefs: SharedPreferences) {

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

}
