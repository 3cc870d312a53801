package fr.solnenor.ecole

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.graphics.Color
import org.json.JSONObject
import kotlin.random.Random

/**
 * Manche d'association de couleurs.
 *
 * Deux modes :
 *  - "pairs" : chaque couleur est proposée en deux tuiles identiques ;
 *    relier les tuiles de même couleur.
 *  - "grade" : une couleur déclinée en dégradé ; toucher les tuiles dans
 *    l'ordre du plus foncé au plus clair.
 */
class ColorBoxRound(
    val mode: String,
    val tiles: List<Tile>
) {
    class Tile(val id: Int, val key: String, val color: Color, val rank: Int)

    val solved = mutableStateListOf<Int>()
    var picked by mutableStateOf<Int?>(null)   // mode pairs : première tuile choisie

    val done: Boolean get() = solved.size == tiles.size

    /** Réponse : -1 faux, 1 correct, 0 neutre (déjà fait / première tuile). */
    fun tap(id: Int): Int {
        val t = tiles.find { it.id == id } ?: return -1
        if (solved.contains(id)) return 0
        if (mode == "grade") {
            // The next expected tile is the lowest unsolved rank. The tapped tile is unsolved, so
            // the list is never empty.
            val next = tiles.filter { !solved.contains(it.id) }.minOf { it.rank }
            return if (t.rank == next) { solved.add(id); 1 } else -1
        }
        val first = picked
        if (first == null) { picked = id; return 0 }
        if (first == id) { picked = null; return 0 }      // deuxième geste sur la même tuile
        // The pick is cleared on any second tile, so a wrong pair starts over.
        picked = null
        return if (tiles.first { it.id == first }.key == t.key) {
            solved.add(first); solved.add(id); 1
        } else -1
    }

    companion object {
        fun of(step: JSONObject, seed: Int): ColorBoxRound {
            // The same seed always gives the same tile order.
            val rng = Random(seed)
            if (step.optString("mode") == "grade") {
                val base = Montessori.color(step.getString("hex"))
                val n = step.optInt("shades", 5)
                return ColorBoxRound(
                    "grade",
                    (0 until n).map {
                        // With n = 5, k runs 0, 0.25, 0.5, 0.75, 1. Rank equals the index, so rank
                        // 0 is the darkest.
                        Tile(it, "s$it", shade(base, it / (n - 1f)), it)
                    }.shuffled(rng)
                )
            }
            val colors = step.getJSONArray("colors")
            val tiles = ArrayList<Tile>()
            var id = 0
            for (i in 0 until colors.length()) {
                val c = colors.getJSONObject(i)
                // Both tiles share the colour name as key. Matching compares names, not hex
                // values.
                repeat(2) {
                    tiles.add(Tile(id++, c.getString("name"), Montessori.color(c.getString("hex")), 0))
                }
            }
            return ColorBoxRound("pairs", tiles.shuffled(rng))
        }

        /** Dégradé : foncer vers le noir sous 0,5, éclaircir vers le blanc au-delà. */
        fun shade(c: Color, k: Float): Color = if (k < 0.5f) {
            // From 45% of each channel at k = 0 up to 100% at 0.5. For example, k = 0.25 gives
            // 72.5%.
            val p = k / 0.5f
            Color(c.red * (0.45f + 0.55f * p), c.green * (0.45f + 0.55f * p), c.blue * (0.45f + 0.55f * p))
        } else {
            // Mixes toward white by at most 80% at k = 1. For example, k = 0.75 gives 40%.
            val p = (k - 0.5f) * 0.8f / 0.5f
            Color(
                c.red + (1f - c.red) * p,
                c.green + (1f - c.green) * p,
                c.blue + (1f - c.blue) * p
            )
        }
    }
}
