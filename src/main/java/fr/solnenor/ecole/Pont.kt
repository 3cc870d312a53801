package fr.solnenor.ecole

import android.content.Context
import org.json.JSONArray
import org.json.JSONObject

/**
 * Pont — un chemin d'île en île par des ponts droits, de l'île de départ jusqu'à
 * l'île d'arrivée, sans revenir sur une île ni croiser un pont déjà posé, et dont la
 * somme des valeurs des îles vaut exactement le total du niveau. On trouve ici les
 * règles, un solveur (trouver une solution / compter les solutions) et le chargement
 * des niveaux.
 */
object Pont {

    data class Island(val r: Int, val c: Int, val v: Int)

    class Level(
        val id: Int,
        val cols: Int,
        val rows: Int,
        val islands: List<Island>,
        val start: Int,
        val end: Int,
        /** Somme exacte des valeurs que doit atteindre le chemin. */
        val total: Int,
        /** Une solution du niveau. */
        val solution: List<Int>,
        val solutions: Int,
        val tier: Int
    ) {
        /** Voisins en ligne droite (première île rencontrée dans chaque direction). */
        val neighbors: List<List<Int>> by lazy { neighborsOf(islands) }
    }

    // Pour chaque île, la première île rencontrée dans chacune des quatre directions,
    // dans les limites de la grille formée par les îles.
    fun neighborsOf(islands: List<Island>): List<List<Int>> {
        val byCell = mutableMapOf<Pair<Int, Int>, Int>()
        islands.forEachIndexed { i, isl -> byCell[isl.r to isl.c] = i }
        // Bounds come from the islands themselves, not from `Level.cols` or `rows`.
        val rows = islands.maxOfOrNull { it.r }?.plus(1) ?: 0
        val cols = islands.maxOfOrNull { it.c }?.plus(1) ?: 0
        val dirs = listOf(-1 to 0, 1 to 0, 0 to -1, 0 to 1)
        // Directions are tried up, down, left, right, which sets the order of the search and so
        // which solution gives the hint.
        return islands.map { o ->
            val acc = mutableListOf<Int>()
            for ((dr, dc) in dirs) {
                var r = o.r + dr
                var c = o.c + dc
                while (r in 0 until rows && c in 0 until cols) {
                    val index = byCell[r to c]
                    if (index != null) {
                        acc.add(index)
                        break
                    }
                    r += dr
                    c += dc
                }
            }
            acc
        }
    }

    fun neighbors(level: Level, i: Int): List<Int> = level.neighbors[i]

    /** Deux ponts perpendiculaires qui se croisent strictement (hors extrémités). */
    fun crosses(islands: List<Island>, a: Int, b: Int, c: Int, d: Int): Boolean {
        // Bridges sharing an island never count as crossing, including the bridge just before the
        // new one.
        if (setOf(a, b, c, d).size < 4) return false // extrémité commune
        val A = islands[a]; val B = islands[b]; val C = islands[c]; val D = islands[d]
        val row: Int; val lo: Int; val hi: Int; val col: Int; val oLo: Int; val oHi: Int
        if (A.r == B.r && C.c == D.c) {
            row = A.r; lo = minOf(A.c, B.c); hi = maxOf(A.c, B.c)
            col = C.c; oLo = minOf(C.r, D.r); oHi = maxOf(C.r, D.r)
        } else if (A.c == B.c && C.r == D.r) {
            row = C.r; lo = minOf(C.c, D.c); hi = maxOf(C.c, D.c)
            col = A.c; oLo = minOf(A.r, B.r); oHi = maxOf(A.r, B.r)
        } else return false
        // Strict crossing only: a horizontal bridge on row 2 from column 1 to 5 crosses a vertical
        // bridge on column 3 from row 0 to 4, but not one on column 1 or 5, which would only touch
        // an end.
        return oLo + 1 <= row && row < oHi && lo + 1 <= col && col < hi
    }

    /** Le pont de la dernière île du chemin vers `to` croise-t-il un pont déjà posé ? */
    fun crossesPath(level: Level, path: List<Int>, to: Int): Boolean {
        val last = path.last()
        for (s in 0 until path.size - 1) {
            if (crosses(level.islands, path[s], path[s + 1], last, to)) return true
        }
        return false
    }

    fun total(level: Level, path: List<Int>): Int = path.sumOf { level.islands[it].v }

    enum class Refusal { FINISHED, VISITED, NO_BRIDGE, CROSSING, OVER, EARLY }

    /** La raison pour laquelle `from` ne peut pas être ajoutée au chemin, ou null si
     *  l'ajout est permis. */
    fun refusal(level: Level, path: List<Int>, from: Int): Refusal? {
        if (path.isEmpty()) return Refusal.NO_BRIDGE
        // Checked before the other rules: nothing may follow the arrival.
        if (path.last() == level.end) return Refusal.FINISHED
        if (from in path) return Refusal.VISITED
        if (from !in neighbors(level, path.last())) return Refusal.NO_BRIDGE
        if (crossesPath(level, path, from)) return Refusal.CROSSING
        val after = total(level, path) + level.islands[from].v
        if (after > level.total) return Refusal.OVER
        // The arrival may only be reached with the exact total.
        if (from == level.end && after != level.total) return Refusal.EARLY
        return null
    }

    fun canAdd(level: Level, path: List<Int>, from: Int): Boolean = refusal(level, path, from) == null

    /** Chemin résolu : part du départ, se termine SUR l'arrivée, et la somme des
     *  valeurs vaut exactement le total. */
    fun solved(level: Level, path: List<Int>): Boolean =
        path.size >= 2 && path.first() == level.start && path.last() == level.end &&
            total(level, path) == level.total

    /** L'INDICATION selon l'état réel : rien si déjà résolu, l'île suivante d'une
     *  solution si le chemin peut être complété, `Back` sinon. */
    sealed interface Hint {
        data class Next(val island: Int) : Hint
        object Back : Hint
    }

    /* ── Solveur : chemins simples depuis la CASE de départ jusqu'à la cible. ── */

    class Solver(private val level: Level) {
        private val endValue = level.islands[level.end].v

        // Un seul parcours, deux usages :
        //  - `count()`    : stop à `limit` solutions (limit=2 → UNICITÉ dès la 2ᵉ)
        //  - `complete()` : stop à la PREMIÈRE solution compatible avec le début joué
        private fun search(path: MutableList<Int>, onFound: (List<Int>) -> Boolean) {
            // Seeded with the given path, so a partly played path is never revisited.
            val visited = HashSet<Int>(path)
            fun dfs(sum: Int): Boolean {
                for (to in neighbors(level, path.last())) {
                    if (to in visited) continue
                    val ns = sum + level.islands[to].v
                    if (ns > level.total) continue
                    // Hors arrivée, il doit rester de quoi ajouter la valeur de l'arrivée.
                    if (to != level.end && ns + endValue > level.total) continue
                    if (crossesPath(level, path, to)) continue
                    if (to == level.end) {
                        if (ns == level.total) {
                            // `path + to` is a new list; `path` itself keeps changing after this
                            // call.
                            if (onFound(path + to)) return true
                        }
                        continue
                    }
                    // The island must be on `path` before recursing, because `crossesPath` reads
                    // the bridges from it.
                    path.add(to); visited.add(to)
                    val stop = dfs(ns)
                    // Undo in the same order so sibling branches see the state they started with.
                    path.removeAt(path.size - 1); visited.remove(to)
                    if (stop) return true
                }
                return false
            }
            // Start from the path's own sum so a partial path is continued, not restarted.
            dfs(total(level, path))
        }

        fun count(limit: Int = Int.MAX_VALUE): Int {
            var n = 0
            // Stops as soon as `limit` solutions are found, so the result never exceeds `limit`.
            search(mutableListOf(level.start)) { n++; n >= limit }
            return n
        }

        /** Complète `start` (doit commencer par le départ) en une solution compatible,
         *  renvoie `start` lui-même s'il est déjà résolu, ou null. */
        fun complete(start: List<Int>): List<Int>? {
            if (start.isEmpty() || start.first() != level.start) return null
            if (solved(level, start)) return start
            // Without this, the search would continue past the arrival.
            if (start.last() == level.end) return null // arrivée atteinte sans le total exact
            var found: List<Int>? = null
            search(start.toMutableList()) { found = it.toList(); true }
            return found
        }

        fun hint(path: List<Int>): Hint? {
            if (solved(level, path)) return null
            val sol = complete(path) ?: return Hint.Back
            // Any solution found extends `path`, so it is longer and its next island sits at
            // `path.size`.
            return Hint.Next(sol[path.size])
        }
    }

    /* ── Chargement des niveaux. ── */

    fun parse(text: String): List<Level> {
        val arr = JSONObject(text).getJSONArray("levels")
        return (0 until arr.length()).map { li ->
            val o = arr.getJSONObject(li)
            val isl = o.getJSONArray("islands")
            val sol = o.getJSONArray("solution")
            Level(
                id = o.getInt("id"),
                cols = o.getInt("cols"),
                rows = o.getInt("rows"),
                islands = (0 until isl.length()).map { k ->
                    val t = isl.getJSONArray(k); Island(t.getInt(0), t.getInt(1), t.getInt(2))
                },
                start = o.getInt("start"),
                end = o.getInt("end"),
                total = o.getInt("total"),
                solution = (0 until sol.length()).map { sol.getInt(it) },
                solutions = o.optInt("solutions", 1),
                tier = o.optInt("tier", 1)
            )
        }
    }

    @Volatile private var cache: List<Level>? = null

    /**
     * The asset is read on the first call only; later calls reuse the cached list and ignore
     * `ctx`.
     */
    fun levels(ctx: Context): List<Level> = cache ?: ctx.assets.open("pont/niveaux.json")
        .bufferedReader().use { parse(it.readText()) }.also { cache = it }
}
