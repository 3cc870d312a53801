package fr.solnenor.ecole

import android.content.Context
import androidx.compose.ui.graphics.Color
import org.json.JSONObject

/**
 * Montessori games, listed in `montessori/index.json`, with one JSON per game in
 * `montessori/`. Loaded once and cached.
 */
object Montessori {

    /**
     * Volatile so every thread sees the list once set. Two first calls at the same time may both
     * load; each reads the same assets.
     */
    @Volatile private var cached: List<MGame>? = null

    /**
     * Subject groups: (family id, display label), in display order. Each family spans
     * levels 1 to 4 in `MGame.level`.
     */
    val FAMILIES: List<Pair<String, String>> = listOf(
        "montessori" to "Montessori",
        "suites"     to "Suites",
        "deduction"  to "Déduction",
        "equilibre"  to "Équilibre",
        "geometrie"  to "Géométrie",
        "codage"     to "Codage",
        "chiffres"   to "Chiffres",
    )

    fun all(ctx: Context): List<MGame> {
        cached?.let { return it }
        // Any failure reading the index gives an empty list, and that empty list is cached too, so
        // it is never reloaded later.
        val loaded = runCatching {
            // index.json lists the game ids; each game's content lives in montessori/<id>.json.
            val index = JSONObject(ctx.assets.open("montessori/index.json").bufferedReader().use { it.readText() })
            val arr = index.getJSONArray("games")
            (0 until arr.length()).mapNotNull { i ->
                val id = arr.getJSONObject(i).getString("id")
                // A game whose file is missing or malformed is dropped; the other games still
                // load.
                load(ctx, id)
            }
        }.getOrElse { emptyList() }
        cached = loaded
        return loaded
    }

    /** Reads one game's JSON; null if it is missing or malformed. */
    private fun load(ctx: Context, id: String): MGame? = runCatching {
        val j = JSONObject(ctx.assets.open("montessori/$id.json").bufferedReader().use { it.readText() })
        val arr = j.getJSONArray("steps")
        // Level is clamped to 1–4 (e.g. 7 becomes 4, 0 becomes 1). A missing family, level or
        // min_age defaults to montessori, 1 or 7.
        MGame(
            id = j.getString("id"), title = j.getString("title"), emoji = j.getString("emoji"),
            kind = j.getString("kind"), consigne = j.getString("consigne"),
            tol = j.optJSONObject("tolerance") ?: JSONObject(),
            sound = j.optJSONObject("sound") ?: JSONObject(),
            haptic = j.optJSONObject("haptic") ?: JSONObject(),
            steps = (0 until arr.length()).map { arr.getJSONObject(it) },
            extra = j,
            family = j.optString("family", "montessori"),
            level = j.optInt("level", 1).coerceIn(1, 4),
            minAge = j.optInt("min_age", 7),
        )
    }.getOrNull()

    /**
     * If two games share an id, the first one listed wins.
     */
    fun game(ctx: Context, id: String): MGame? = all(ctx).firstOrNull { it.id == id }

    fun enabled(store: Store, ctx: Context, kid: Kid): List<MGame> = all(ctx).filter { store.montessoriOn(kid, it.id) }

    /** A family id → its display label (unknown → the raw id). */
    fun familyName(f: String): String = FAMILIES.firstOrNull { it.first == f }?.second ?: f

    /** The child's age, derived from their level. */
    fun age(store: Store, kid: Kid): Int = Cine.ageOf(store.level(kid))

    /** Successes at the previous level of a family that unlock the next level. */
    const val WINS_TO_UNLOCK = 3

    /** Total successes in the family's games at this level. */
    fun winsAt(store: Store, ctx: Context, kid: Kid, family: String, level: Int): Int =
        all(ctx).filter { it.family == family && it.level == level }
            .sumOf { store.gameWins(kid, it.id) }

    /** Level 1 is always open; a higher level opens by age ([MGame.minAge]) or after
     *  [WINS_TO_UNLOCK] successes at the previous level of the same family. */
    fun unlocked(store: Store, ctx: Context, kid: Kid, g: MGame): Boolean =
        g.level <= 1 || age(store, kid) >= g.minAge ||
        winsAt(store, ctx, kid, g.family, g.level - 1) >= WINS_TO_UNLOCK

    fun lockText(store: Store, ctx: Context, kid: Kid, g: MGame): String {
        // Capped so the counter never goes past the goal, e.g. 5 wins shows 3/3.
        val at = winsAt(store, ctx, kid, g.family, g.level - 1).coerceAtMost(WINS_TO_UNLOCK)
        return "🔒 À partir de ${g.minAge} ans, ou $WINS_TO_UNLOCK réussites en " +
               "${familyName(g.family).lowercase()} niveau ${g.level - 1}, " +
               "une par jour ($at/$WINS_TO_UNLOCK)"
    }

    /** Parse a "#RRGGBB" string to a Compose [Color]; fall back to the brand violet on a bad value. */
    fun color(hex: String): Color = runCatching { Color(android.graphics.Color.parseColor(hex)) }.getOrDefault(Brand.violet)
}
