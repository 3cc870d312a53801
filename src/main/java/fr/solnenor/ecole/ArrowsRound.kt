package fr.solnenor.ecole

import kotlin.random.Random

/** Parcours de flèches dans une grille carrée : [start] → suite de [moves] → [end]. */
class ArrowsRound(val size: Int, val start: Pair<Int, Int>, val moves: List<Char>, val end: Pair<Int, Int>) {
    companion object {
        /**
         * The second coordinate grows downward, because '↓' adds 1.
         */
        val DIR = mapOf(
            '→' to (1 to 0), '←' to (-1 to 0), '↑' to (0 to -1), '↓' to (0 to 1),
        )

        /** Parcours aléatoire qui reste dans la grille (déterministe via [seed]). */
        fun make(size: Int, moves: Int, seed: Int): ArrowsRound {
            val rng = Random(seed)
            val start = rng.nextInt(size) to rng.nextInt(size)
            val seq = mutableListOf<Char>()
            var cur = start
            while (seq.size < moves) {
                val (sym, d) = DIR.entries.shuffled(rng).first().let { it.key to it.value }
                val n = cur.first + d.first to cur.second + d.second
                // Steps that would leave the grid are drawn again, so size must be at least 2 for
                // any move to succeed.
                if (n.first in 0 until size && n.second in 0 until size) { seq.add(sym); cur = n }
            }
            // A path that returns to its start is redrawn with seed + 101, so a given seed always
            // gives the same round.
            return if (cur == start) make(size, moves, seed + 101) else ArrowsRound(size, start, seq, cur)
        }
    }
}
