package fr.solnenor.ecole

import android.content.Context
import org.json.JSONArray
import org.json.JSONObject

// Pousse ! — grille FIXE de 8×7 cases.
//
// RÈGLE — étant donné une case pleine et une direction :
//   • la case voisine doit être vide et une autre bille doit se trouver plus loin ;
//   • la bille glisse jusqu'à la case devant la bille suivante ;
//   • la dernière bille de la file ainsi touchée repart dans la même direction, et ainsi de suite ;
//   • une bille qui atteint le bord SORT de la grille (disparaît).
//
// ÉTAT & SOLVEUR — bitmask Long (bit n = r*7+c) ; le solveur met ses résultats en cache par état.
object Pousse {

    const val COLS = 7
    const val ROWS = 8

    enum class Dir(val dr: Int, val dc: Int, val code: String) {
        UP(-1, 0, "U"), DOWN(1, 0, "D"), LEFT(0, -1, "L"), RIGHT(0, 1, "R");
        /**
         * An unknown code throws NoSuchElementException, which makes parse fail.
         */
        companion object { fun of(code: String): Dir = Dir.entries.first { it.code == code } }
    }

    /**
     * The bit index is r*7+c over 8×7 cells, so bits 0 to 55 fit in a Long; e.g. bit(1, 2) is 1
     * shl 9.
     */
    fun bit(r: Int, c: Int): Long = 1L shl (r * COLS + c)
    fun inside(r: Int, c: Int): Boolean = r in 0 until ROWS && c in 0 until COLS
    fun has(state: Long, r: Int, c: Int): Boolean = inside(r, c) && state and bit(r, c) != 0L
    fun count(state: Long): Int = java.lang.Long.bitCount(state)

    fun of(balls: List<Pair<Int, Int>>): Long { var s = 0L; for ((r, c) in balls) s = s or bit(r, c); return s }

    /**
     * Inverse of bit(): index 9 gives (1, 2).
     */
    fun balls(state: Long): List<Pair<Int, Int>> =
        (0 until ROWS * COLS).filter { state shr it and 1L != 0L }.map { it / COLS to it % COLS }

    /** Un coup est jouable si la case est pleine, la voisine dans la direction vide, et une autre bille plus loin. */
    fun allowed(state: Long, r: Int, c: Int, d: Dir): Boolean {
        if (!has(state, r, c)) return false
        var i = r + d.dr; var j = c + d.dc
        if (!inside(i, j) || has(state, i, j)) return false
        while (inside(i, j)) { if (has(state, i, j)) return true; i += d.dr; j += d.dc }
        return false
    }

    data class Move(val r: Int, val c: Int, val dir: Dir)

    // Trace structurée d'un coup, pour l'animation Compose.
    // Step(fr,fc,tr,tc,out) : la bille de départ (fr,fc) s'arrête, ou tombe, dans (tr,tc).
    // out=true ⇒ (tr,tc) est hors grille (la bille sort, disparaît). Sinon case d'arrêt.
    data class Step(val fr: Int, val fc: Int, val tr: Int, val tc: Int, val out: Boolean)
    class Result(val state: Long, val steps: List<Step>)

    /** Joue un coup, renvoie le nouvel état + la trace de l'animation, ou null si interdit. */
    fun play(state0: Long, r: Int, c: Int, d: Dir): Result? {
        if (!allowed(state0, r, c, d)) return null
        var s = state0 and bit(r, c).inv()       // la bille quitte sa case
        var r0 = r; var c0 = c
        val steps = mutableListOf<Step>()
        while (true) {
            var i = r0 + d.dr; var j = c0 + d.dc // avance sur les cases vides
            while (inside(i, j) && !has(s, i, j)) { i += d.dr; j += d.dc }
            // The off-grid (i, j) is recorded as the exit cell. Every move ends here, having
            // removed exactly one ball.
            if (!inside(i, j)) { steps += Step(r0, c0, i, j, true); return Result(s, steps) } // SORT
            val ri = i - d.dr; val cj = j - d.dc
            steps += Step(r0, c0, ri, cj, false)
            // The stopping cell is the one just before the ball that was hit.
            s = s or bit(ri, cj)                 // dépose la bille sur la case d'avant
            r0 = i; c0 = j; var k = r0 + d.dr; var l = c0 + d.dc
            // has() is false off the grid, so a file reaching the edge ends the scan there.
            while (has(s, k, l)) { r0 = k; c0 = l; k += d.dr; l += d.dc } // remonte la file de billes contiguës
            s = s and bit(r0, c0).inv()          // la dernière bille de la file repart
        }
    }

    fun moves(state: Long): List<Move> =
        balls(state).flatMap { (r, c) -> Dir.entries.filter { allowed(state, r, c, it) }.map { Move(r, c, it) } }

    /** Solveur récursif, résultats mis en cache par état. */
    class Solver {
        /**
         * This cache lives as long as the Solver and is never cleared.
         */
        private val known = HashMap<Long, Boolean>()
        fun solvable(state: Long): Boolean {
            // Checked before the cache: zero balls counts as lost, one ball as won.
            if (count(state) <= 1) return count(state) == 1 // une seule bille restante = gagné
            known[state]?.let { return it }
            // Each play removes exactly one ball, so recursion depth is at most the starting ball
            // count.
            val ok = moves(state).any { m -> play(state, m.r, m.c, m.dir)?.let { solvable(it.state) } == true }
            known[state] = ok
            return ok
        }

        /** Indice : le premier coup qui mène à un état solvable, ou null s'il n'y en a pas. */
        fun hint(state: Long): Move? =
            moves(state).firstOrNull { m -> play(state, m.r, m.c, m.dir)?.let { solvable(it.state) } == true }
    }

    // Niveau : billes de départ, premier coup et solution.
    class Level(val id: Int, val n: Int, val balls: List<Pair<Int, Int>>, val first: Move, val solution: List<Move>, val grade: Int) {
        val start get() = Pousse.of(balls)
    }

    /**
     * Volatile only publishes the list; concurrent first calls may each read and parse the file.
     */
    @Volatile private var cache: List<Level>? = null

    private fun move(a: JSONArray) = Move(a.getInt(0), a.getInt(1), Dir.of(a.getString(2)))

    fun parse(text: String): List<Level> {
        val arr = JSONObject(text).getJSONArray("levels")
        return (0 until arr.length()).map { idx ->
            val o = arr.getJSONObject(idx); val b = o.getJSONArray("balls"); val sol = o.getJSONArray("solution")
            // Missing keys throw JSONException; only grade has a default, 1.
            Level(o.getInt("id"), o.getInt("n"), (0 until b.length()).map { b.getJSONArray(it).let { p -> p.getInt(0) to p.getInt(1) } },
                move(o.getJSONArray("first")), (0 until sol.length()).map { sol.getJSONArray(it).let(::move) },
                o.optInt("grade", 1))
        }
    }

    /** Les niveaux, lus une fois puis gardés en cache. */
    fun levels(ctx: Context): List<Level> = cache ?: ctx.assets.open("pousse/niveaux.json").bufferedReader().use { it.readText() }.let { parse(it) }.also { cache = it }

    /** Niveau de départ : le premier de la liste. */
    fun startLevel(kid: Kid, levels: List<Level>): Int = levels.first().id
}
