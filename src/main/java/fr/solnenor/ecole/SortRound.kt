package fr.solnenor.ecole

import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.ui.graphics.Color
import org.json.JSONObject

/**
 * Une manche de tri : l'enfant pose chaque objet dans le bac de sa catégorie.
 * Tri par couleur OU par forme.
 */
class SortRound(
    val bins: List<String>,
    val items: List<Item>,
) {
    val placed = mutableStateMapOf<Int, String>()   // id d'objet -> bac où il a été posé
    /**
     * Only drop writes to placed, and only with ids taken from items, so the sizes match once
     * every item is sorted; an empty round is done at once.
     */
    val done: Boolean get() = placed.size == items.size

    fun left(): List<Item> = items.filter { it.id !in placed }   // à trier, dans l'ordre

    /** Pose l'objet [itemId] dans [bin]. true si accepté. */
    fun drop(itemId: Int, bin: String?): Boolean {
        val item = items.find { it.id == itemId } ?: return false
        if (bin == null) return false
        if (item.id in placed) return false
        // A wrong bin is refused and the item stays in left().
        if (item.cat != bin) return false
        placed[item.id] = bin
        return true
    }

    class Item(val id: Int, val cat: String, val color: Color, val shape: String)

    companion object {
        /**
         * Tri par couleur : `per_color` objets ronds par couleur de l'étape,
         * à trier dans les bacs de ces couleurs. Objets mélangés selon [seed].
         */
        fun colors(step: JSONObject, seed: Int): SortRound {
            val colorsArr = step.getJSONArray("colors")
            val per = step.optInt("per_color", 3)
            val bins = (0 until colorsArr.length()).map { colorsArr.getJSONObject(it).getString("name") }
            var idGen = 0
            val items = (0 until colorsArr.length()).flatMap { i ->
                val c = colorsArr.getJSONObject(i)
                // Ids run 0, 1, 2… in creation order, before the shuffle; 3 colours with per_color
                // 3 give ids 0 to 8.
                List(per) { SortRound.Item(idGen++, c.getString("name"), Montessori.color(c.getString("hex")), "cercle") }
            }.shuffled(kotlin.random.Random(seed))
            return SortRound(bins, items)
        }

        /**
         * Tri par forme : `per_shape` objets de couleurs aléatoires (tirées dans
         * [palette]) par forme de l'étape, à poser dans le bac de leur forme.
         */
        fun shapes(step: JSONObject, palette: List<Color>, seed: Int): SortRound {
            val shapesArr = step.getJSONArray("shapes")
            val per = step.optInt("per_shape", 2)
            val bins = (0 until shapesArr.length()).map { shapesArr.getString(it) }
            val rng = kotlin.random.Random(seed)
            var idGen = 0
            val items = (0 until shapesArr.length()).flatMap { i ->
                val s = shapesArr.getString(i)
                // One seeded generator draws the colours and then the shuffle, so the same seed
                // rebuilds the same round; an empty palette makes nextInt throw.
                List(per) { SortRound.Item(idGen++, s, palette[rng.nextInt(palette.size)], s) }
            }.shuffled(rng)
            return SortRound(bins, items)
        }
    }
}
