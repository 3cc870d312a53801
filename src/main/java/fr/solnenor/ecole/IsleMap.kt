/*
 * Parses the world map JSON into an IsleMap of ground and decor rows, isles and objects, then
 * answers per-tile queries on it. load reads the asset once and keeps the result in the companion
 * cache, so later calls return that same instance. Queries outside the grid fall back to water
 * ground and empty decor, and footprint and blocks give an object's size and passability from its
 * type string.
 */
package fr.solnenor.ecole

import android.content.Context
import org.json.JSONArray
import org.json.JSONObject

/**
 * Carte monde (isles/carte.json).
 */
class IsleMap(
    val w: Int,
    val h: Int,
    val ground: List<String>,
    val decor: List<String>,
    val startX: Int,
    val startY: Int,
    val isles: List<Isle>,
    val objects: List<IsleObject>,
) {
    /**
     * Rows are indexed by y first, then x, so each string in ground is one horizontal row of the
     * map.
     */
    fun groundAt(x: Int, y: Int): Char =
        if (x in 0 until w && y in 0 until h) ground[y][x] else '~'

    fun decorAt(x: Int, y: Int): Char =
        if (x in 0 until w && y in 0 until h) decor[y][x] else '.'

    /**
     * first throws NoSuchElementException when no isle has this id; obj behaves the same for
     * objects.
     */
    fun isle(id: String) = isles.first { it.id == id }
    fun obj(id: String) = objects.first { it.id == id }
    /**
     * When isles overlap, the one listed first in the JSON wins.
     */
    fun isleAt(x: Int, y: Int): Isle? = isles.firstOrNull { it.contains(x, y) }

    companion object {
        const val TILE = 32

        /** Sols marchables. */
        val GROUND_WALK = setOf('s', 'g', '=', 'c')

        val DECOR = mapOf(
            'P' to "palmier", 'R' to "rocher", 'T' to "tonneau", 'F' to "fleurs",
        )

        /** Emprise en tuiles selon le type d'objet ; 1×1 par défaut. */
        fun footprint(type: String): Pair<Int, Int> = when (type) {
            "hub" -> 5 to 3
            "bateau_bleu", "bateau_rouge" -> 3 to 2
            "cabane" -> 2 to 2
            "portail_v" -> 1 to 2
            "palette_or", "loupe_or", "barque_bleue", "barque_rouge", "arche_or", "cristal_or",
            "estrade", "barque", "coffre", "grotte", "sablier_or", "palmier", "panneau", "atelier",
            "boussole_or", "observatoire", "portail", "coin", "etal", "ancre", "arche", "frise",
            "halle", "musee", "serre", "stand", "vitrine", "lunette_or", "balance_or",
            "bac_gris", "bac_vert" -> 2 to 1
            else -> 1 to 1
        }

        /** Seules les fleurs ne bloquent pas le passage. */
        fun blocks(type: String): Boolean = type != "fleurs"

        /**
         * Only load fills this; calling parse directly never touches it.
         */
        private var cache: IsleMap? = null

        fun load(ctx: Context): IsleMap = cache ?: parse(
            ctx.assets.open("isles/carte.json").bufferedReader().use { it.readText() }
        ).also { cache = it }

        /**
         * Required keys use get methods, which throw JSONException when absent, while "quete"
         * defaults to -1 and a missing or empty "ile" becomes null.
         */
        fun parse(text: String): IsleMap {
            val o = JSONObject(text)
            val ja = o.getJSONArray("iles")
            val isles = List(ja.length()) { i ->
                val e = ja.getJSONObject(i); val r = e.getJSONArray("rect")
                Isle(e.getString("id"), e.getString("nom"), e.getString("domaine"),
                    r.getInt(0), r.getInt(1), r.getInt(2), r.getInt(3), e.getBoolean("ouverte"))
            }
            val objArr = o.getJSONArray("objets")
            val objects = List(objArr.length()) { i ->
                val e = objArr.getJSONObject(i)
                IsleObject(e.getString("id"), e.getString("type"),
                    e.getInt("x"), e.getInt("y"), e.optInt("quete", -1),
                    e.optString("ile").takeIf { it.isNotEmpty() })
            }
            // The array gives the start position as x at index 0 and y at index 1.
            val dep = o.getJSONArray("depart")
            return IsleMap(o.getInt("largeur"), o.getInt("hauteur"),
                strings(o.getJSONArray("sol")), strings(o.getJSONArray("decor")),
                dep.getInt(0), dep.getInt(1), isles, objects)
        }

        private fun strings(a: JSONArray) = List(a.length()) { a.getString(it) }
    }
}
