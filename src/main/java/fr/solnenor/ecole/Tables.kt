package fr.solnenor.ecole

import kotlin.random.Random

/**
 * Exercice "Tables" : multiplications chronométrées.
 */
object Tables {
    const val DURATION_MS = 60_000L

    /** Prochain exercice : table choisie, facteur aléatoire, position au sort. */
    fun next(tables: List<Int>, last: Pair<Int, Int>? = null): Pair<Int, Int> {
        // The factor is 2 to 10 inclusive; an empty tables list makes random() throw.
        var draw = tables.random() to Random.nextInt(2, 11)
        // Redraws until the pair differs from last in either operand order.
        while ((draw == last || (draw.second to draw.first) == last) && tables.size * 9 > 1) {
            draw = tables.random() to Random.nextInt(2, 11)
        }
        // position au sort : 3×7 ou 7×3
        return if (Random.nextBoolean()) draw else draw.second to draw.first
    }
}
