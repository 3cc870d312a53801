package fr.solnenor.ecole

import android.content.SharedPreferences
import org.json.JSONArray
import org.json.JSONObject

class Store(private val prefs: SharedPreferences) {
    private var now: () -> Long = { System.currentTimeMillis() }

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
}
