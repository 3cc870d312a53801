/*
 * Runs one Mastermind round. make draws a seeded secret of distinct colors, guess scores each try
 * and logs it in history, and left counts the tries still allowed.
 */
package fr.solnenor.ecole

import kotlin.random.Random

// ================== Mastermind (logique es moteur) ========================

class MastermindRound(val colors: Int, val length: Int, val tries: Int, val code: List<Int>) {
    val history = arrayListOf<Triple<List<Int>, Int, Int>>()   // (essai, bien placés, mal placés)
    val left get() = tries - history.size

    fun score(g: List<Int>): Pair<Int, Int> {
        val exact = g.indices.count { g[it] == code[it] }
        // Sums, per color, the smaller of its counts in guess and code. For code [0,1,2] and guess
        // [1,0,2] that gives 3, minus 1 exact, so 2 are misplaced.
        val reste = (0 until colors).sumOf { c -> minOf(g.count { it == c }, code.count { it == c }) }
        return exact to (reste - exact)
    }

    fun guess(g: List<Int>): Boolean {
        val (e, m) = score(g); history += Triple(g, e, m); return e == length
    }

    companion object {
        fun make(colors: Int, length: Int, tries: Int, seed: Int) = MastermindRound(
            colors, length, tries, (0 until colors).shuffled(Random(seed)).take(length),
        )
    }
}
