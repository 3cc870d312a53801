package fr.solnenor.ecole

import kotlin.random.Random

/**
 * Une grille Sudoku **garantie à solution unique** : on construit
 * une solution complète, on tente d'effacer des cases en vérifiant via un compteur
 * de solutions (count) qu'il en reste exactement une.
 */
class SudokuRound(val n: Int, val solution: IntArray, val given: BooleanArray) {
    /**
     * Boxes are always 2 rows by n/2 columns, so n must be even; for n = 6 a box is 2×3.
     */
    val boxH = 2
    val boxW = n / 2

    /** Grille de travail : les indices "given" affichent la solution. */
    val grid: IntArray = IntArray(n * n) { if (given[it]) solution[it] else 0 }

    /** Pose une valeur ; renvoie true si correcte et sauvée. */
    fun put(i: Int, v: Int): Boolean {
        // Given cells and wrong values are refused and leave grid unchanged.
        if (given[i]) return false
        if (solution[i] != v) return false
        grid[i] = v
        return true
    }

    fun done() = grid.contentEquals(solution)

    companion object {
        // Each row shifts the pattern; for n = 6 row 0 is 1..6, row 1 starts at 4 and row 2 starts
        // at 2.
        fun base(n: Int): IntArray {   // grille de base valide (blocs de 2 lignes × n/2 colonnes)
            val bh = 2; val bw = n / 2
            return IntArray(n * n) { i ->
                val r = i / n; val c = i % n
                (((r % bh) * bw + r / bh + c) % n) + 1
            }
        }

        /** Solutions possibles jusqu'à [limit] — pour vérifier l'unicité. */
        fun count(n: Int, g: IntArray, limit: Int = 2): Int {
            val bh = 2; val bw = n / 2
            // Backtracking fills the first empty cell; a full grid counts as one solution.
            val idx = g.indexOf(0)
            if (idx < 0) return 1
            val r = idx / n; val c = idx % n
            var found = 0
            for (v in 1..n) {
                val ok = (0 until n).none { g[r * n + it] == v } &&
                         (0 until n).none { g[it * n + c] == v } &&
                         run {
                             val br = (r / bh) * bh; val bc = (c / bw) * bw
                             (br until br + bh).all { rr ->
                                 (bc until bc + bw).all { cc -> g[rr * n + cc] != v } } }
                if (ok) {
                    g[idx] = v
                    // Passes the remaining budget so the search stops once limit solutions are
                    // seen; g is restored before returning.
                    found += count(n, g, limit - found)
                    g[idx] = 0
                    if (found >= limit) return found
                }
            }
            return found
        }

        /** Génère une grille avec unicité de solution garantie. */
        fun make(n: Int, holes: Int, seed: Int): SudokuRound {
            val rnd = Random(seed)
            val bh = 2; val bw = n / 2
            val b = base(n)
            val digits = (1..n).shuffled(rnd)
            // Swapping digits, bands, and rows or columns inside a band keeps every row, column
            // and box valid.
            val rowBand = (0 until bw).shuffled(rnd); val rows = rowBand.flatMap { rb -> (0 until bh).shuffled(rnd).map { rb * bh + it } }
            val colBand = (0 until n / bw).shuffled(rnd); val cols = colBand.flatMap { cb -> (0 until bw).shuffled(rnd).map { cb * bw + it } }
            val sol = IntArray(n * n) { i -> digits[b[rows[i / n] * n + cols[i % n]] - 1] }

            val puzzle = sol.copyOf()
            var removed = 0
            for (p in (0 until n * n).shuffled(rnd)) {
                // Fewer than holes cells may be cleared when every further removal would allow a
                // second solution.
                if (removed >= holes) break
                val keep = puzzle[p]; puzzle[p] = 0
                if (count(n, puzzle.copyOf()) == 1) removed++ else puzzle[p] = keep
            }
            return SudokuRound(n, sol, BooleanArray(n * n) { puzzle[it] != 0 })
        }
    }
}
