package fr.solnenor.ecole

import android.content.SharedPreferences
import androidx.compose.runtime.mutableStateOf

/**
 * The clock is a parameter so that dates stored by setCap6 and the times in Earn come from one
 * source that can be replaced.
 */
class Store(private val prefs: SharedPreferences, private var now: () -> Long = { System.currentTimeMillis() }) {

    val lastEarn = mutableStateOf<Earn?>(null)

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
            lastEarn.value = Earn(kid.id, s, 0, true, bonusLeft(kid), now(), capped = true)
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
            lastEarn.value = Earn(kid.id, s, 0, true, bonusLeft(kid), now(), capped = true, gameDone = true, icons = icons)
            return 0
        }
        prefs.edit().putLong(k, dayNumber()).apply()
        // capped=false : le gain passe au-dessus du plafond du jour
        val kept = earn(kid, s, lesson = !capped)
        // earn has just set lastEarn, so this copy adds the game flags to that entry.
        lastEarn.value = lastEarn.value?.copy(gameDone = true, icons = icons)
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
}
