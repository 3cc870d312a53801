package fr.solnenor.ecole

import android.content.Context
import org.json.JSONArray
import org.json.JSONObject
import kotlin.math.abs

/**
 * Glisse : on fait glisser des blocs dans une grille 6×6 jusqu'à amener la
 * voiture d'or (bloc 0) en colonne GOAL. Un BFS calcule le plus court chemin
 * vers un état résolu.
 *
 * État = position de chaque bloc sur 3 bits (bloc i aux bits i*3..i*3+2), en Long.
 * Position d'un bloc horizontal = colonne du bord gauche ; vertical = ligne du bord haut.
 */
object Glisse {
    const val SIZE = 6
    const val GOAL = 4 // la voiture d'or doit atteindre la colonne 4 (ligne 2)
    const val GOLD_ROW = 2

    data class Block(val r: Int, val c: Int, val len: Int, val horizontal: Boolean)
    data class Move(val i: Int, val delta: Int) // bloc i décalé de delta (signé)
    class Level(val id: Int, val best: Int, val n: Int, val blocks: List<Block>, val solution: List<Move>, val name: String) {
        val layout: Layout by lazy { Layout(blocks) }
        val start: Long get() = layout.start
        /** Palier du niveau selon son nombre minimal de coups (10 : le seuil de la récompense). */
        val bestKey: String get() = when { best < 10 -> "court"; best < 20 -> "moyen"; else -> "long" }
    }

    // === Pré-calculs immuables d'une grille de blocs ===
    class Layout(val blocks: List<Block>) {
        val n = blocks.size
        val fixed = IntArray(n) { if (blocks[it].horizontal) blocks[it].r else blocks[it].c } // coordonnée fixe du bloc
        val masks: Array<LongArray> = Array(n) { i ->
            val b = blocks[i]
            // For example, length 2 gives 5 positions (0..4), which fits the 3-bit field.
            val positions = SIZE - b.len + 1
            LongArray(positions) { p ->
                var m = 0L
                for (k in 0 until b.len) {
                    // Cell index r*6+c runs 0..35. A horizontal block at r=2, p=1, len 2 sets bits
                    // 13 and 14.
                    val cell = if (b.horizontal) b.r * SIZE + (p + k) else (p + k) * SIZE + b.c
                    m = m or (1L shl cell)
                }
                m
            }
        }
        val start: Long = run {
            var s = 0L
            for (i in 0 until n) {
                val p = if (blocks[i].horizontal) blocks[i].c else blocks[i].r
                s = s or (p.toLong() shl (i * 3))
            }
            s
        }

        fun pos(state: Long, i: Int): Int = ((state shr (i * 3)) and 7L).toInt()
        fun occupied(state: Long): Long {
            var occ = 0L
            for (i in 0 until n) occ = occ or masks[i][pos(state, i)]
            return occ
        }
        /** Coordonnées (r, c) de la cellule de tête du bloc i. */
        fun cell(state: Long, i: Int): Pair<Int, Int> {
            return if (blocks[i].horizontal) fixed[i] to pos(state, i) else pos(state, i) to fixed[i]
        }
        /** Indice du bloc occupant (r, c), ou -1 si vide / hors grille. */
        fun at(state: Long, r: Int, c: Int): Int {
            if (r !in 0 until SIZE || c !in 0 until SIZE) return -1
            val bit = 1L shl (r * SIZE + c)
            for (i in 0 until n) if (masks[i][pos(state, i)] and bit != 0L) return i
            return -1
        }
        /** Nombre de positions libres consécutives du bloc i dans la direction dir. */
        fun reach(state: Long, i: Int, dir: Int): Int {
            val pl = masks[i]
            val p = pos(state, i)
            // The block's own cells are removed so it doesn't block itself.
            val occ = occupied(state) and pl[p].inv()
            var d = 0
            var k = p + dir
            // Stops at the first collision or at the grid edge, which the index range of pl marks.
            while (k in pl.indices && pl[k] and occ == 0L) { d++; k += dir }
            return d
        }
    }

    fun allowed(layout: Layout, state: Long, m: Move): Boolean {
        // A zero delta or unknown block is never a move.
        if (m.i !in 0 until layout.n || m.delta == 0) return false
        val dir = if (m.delta > 0) 1 else -1
        return abs(m.delta) <= layout.reach(state, m.i, dir)
    }

    fun play(layout: Layout, state: Long, m: Move): Long? {
        if (!allowed(layout, state, m)) return null
        // Legal moves keep each 3-bit field within 0..7, so adding or subtracting the shifted
        // delta never carries into a neighbouring block's field.
        return state + (m.delta.toLong() shl (m.i * 3))
    }

    /**
     * Only block 0's column is tested. With length 2, column 4 puts it against the right edge.
     */
    fun solved(state: Long): Boolean = (state and 7L).toInt() == GOAL

    /** Tous les coups légaux depuis l'état state. */
    fun moves(layout: Layout, state: Long): List<Move> {
        val out = ArrayList<Move>()
        for (i in 0 until layout.n) {
            // A reach of 0 gives the empty range 1..0, so no move is added.
            for (d in 1..layout.reach(state, i, -1)) out.add(Move(i, -d))
            for (d in 1..layout.reach(state, i, +1)) out.add(Move(i, +d))
        }
        return out
    }

    // === Solveur BFS : plus court chemin vers un état résolu ===
    class Solver(private val layout: Layout) {
        /**
         * getOrPut treats a stored null as absent, so unsolvable states are searched again on
         * every call.
         */
        private val cache = HashMap<Long, List<Move>?>()

        fun solve(state: Long): List<Move>? = cache.getOrPut(state) { bfs(state) }

        private fun bfs(start: Long): List<Move>? {
            // An empty list means already solved. Null means no solved state is reachable.
            if (solved(start)) return emptyList()
            val parent = HashMap<Long, Pair<Long, Move>?>().apply { put(start, null) }
            val queue = ArrayDeque<Long>().apply { add(start) }
            while (queue.isNotEmpty()) {
                val cur = queue.removeFirst()
                for (mv in moves(layout, cur)) {
                    val next = cur + (mv.delta.toLong() shl (mv.i * 3))
                    // parent doubles as the visited set. The start maps to null, which ends the
                    // path rebuild at 126.
                    if (next in parent) continue
                    parent[next] = cur to mv
                    // Testing on generation still gives a shortest path: all depth-d states are
                    // queued before any at depth d+1.
                    if (solved(next)) {
                        val path = ArrayList<Move>()
                        var node = next
                        while (true) {
                            val pr = parent[node] ?: break
                            path.add(pr.second); node = pr.first
                        }
                        return path.asReversed()
                    }
                    queue.add(next)
                }
            }
            return null
        }

        /**
         * Null both when already solved and when unsolvable.
         */
        fun hint(state: Long): Move? = solve(state)?.firstOrNull()
    }

    // === Chargement des niveaux depuis assets/glisse/niveaux.json ===
    @Volatile private var cache: List<Level>? = null

    fun levels(ctx: Context): List<Level> {
        // Concurrent first calls may each parse, and either result is kept.
        cache?.let { return it }
        val text = ctx.assets.open("glisse/niveaux.json").bufferedReader().use { it.readText() }
        val parsed = parse(text)
        cache = parsed
        return parsed
    }

    fun parse(text: String): List<Level> {
        val root = JSONObject(text)
        val arr = root.getJSONArray("levels")
        val list = ArrayList<Level>(arr.length())
        for (k in 0 until arr.length()) {
            val o = arr.getJSONObject(k)
            val blocksArr = o.getJSONArray("blocks")
            val solArr = o.getJSONArray("solution")
            list.add(
                Level(
                    id = o.getInt("id"),
                    best = o.getInt("best"),
                    n = o.getInt("n"),
                    blocks = (0 until blocksArr.length()).map { j ->
                        val b = blocksArr.getJSONArray(j)
                        // Any value other than "H" yields a vertical block.
                        Block(b.getInt(0), b.getInt(1), b.getInt(2), b.getString(3) == "H")
                    },
                    solution = (0 until solArr.length()).map { j ->
                        val v = solArr.getJSONArray(j)
                        Move(v.getInt(0), v.getInt(1))
                    },
                    name = o.optString("name", "Niveau ${o.getInt("id")}"),
                )
            )
        }
        return list
    }
}
