package fr.solnenor.ecole

import kotlin.random.Random

/**
 * Figures de tangram à reconstituer : chaque figure est une liste de pièces (polygones).
 */
object Tangrams {

    /** Liste plate x, y, x, y… → points de la pièce. */
    private fun toPairs(vararg xy: Float): List<Pair<Float, Float>> =
        xy.toList().chunked(2).map { Pair(it[0], it[1]) }

    /**
     * Coordinates are in grid units, one polygon per piece, listed vertex by vertex; a piece's
     * position in its list becomes its index in make.
     */
    val PUZZLES: Map<String, List<List<Pair<Float, Float>>>> = mapOf(
        "maison" to listOf(
            toPairs(1f, 2f, 3f, 2f, 3f, 4f, 1f, 4f), // le carré-maison
            toPairs(1f, 2f, 2f, 1f, 2f, 2f),
            toPairs(2f, 1f, 3f, 2f, 2f, 2f),
        ),
        "bateau" to listOf(
            toPairs(2f, 0f, 2f, 2f, 0f, 2f), // voile
            toPairs(1f, 2f, 3f, 2f, 3f, 3f, 1f, 3f), // coque
            toPairs(3f, 2f, 4f, 2f, 3f, 3f), // cabine
        ),
        "fleche" to listOf(
            toPairs(0f, 1f, 2f, 1f, 2f, 2f, 0f, 2f), // corps
            toPairs(2f, 0.5f, 3f, 1.5f, 2f, 1.5f), // pointe
            toPairs(2f, 1.5f, 3f, 1.5f, 2f, 2.5f), // ailette
        ),
        "fusee" to listOf(
            toPairs(1f, 1f, 2f, 0f, 2f, 1f), // nez
            toPairs(2f, 0f, 3f, 1f, 2f, 1f), // nez
            toPairs(1f, 1f, 3f, 1f, 3f, 3f, 1f, 3f), // corps
            toPairs(1f, 3f, 1f, 4f, 0f, 4f), // aileron
            toPairs(3f, 3f, 4f, 4f, 3f, 4f), // aileron
        ),
        "chat" to listOf(
            toPairs(1f, 0f, 2f, 1f, 1f, 1f), // oreille
            toPairs(2f, 1f, 3f, 0f, 3f, 1f), // oreille
            toPairs(1f, 1f, 3f, 1f, 3f, 2f, 1f, 2f), // tête
            toPairs(1f, 2f, 3f, 2f, 3f, 4f, 1f, 4f), // corps
            toPairs(3f, 3f, 4f, 3f, 4f, 4f, 3f, 4f), // queue
        ),
        "sapin" to listOf(
            toPairs(1f, 1f, 2f, 0f, 2f, 1f), // haut nord-ouest
            toPairs(2f, 0f, 3f, 1f, 2f, 1f), // haut nord-est
            toPairs(0f, 2f, 2f, 1f, 2f, 2f), // niveau plus large
            toPairs(2f, 1f, 4f, 2f, 2f, 2f), // niveau plus large
            // tronc en carré
            toPairs(1.5f, 2f, 2.5f, 2f, 2.5f, 3f, 1.5f, 3f),
        ),
    )

    /** Pièces de la figure `name` tournées au hasard (déterminé par `seed`). */
    fun make(name: String, seed: Int): List<Pair<TanPiece, Int>> {
        // A fixed seed reproduces the same rotations for the same figure.
        val rng = Random(seed)
        // An unknown name falls back to "maison" rather than failing.
        val shapes = PUZZLES[name] ?: PUZZLES.getValue("maison")
        // Each piece gets its list index, a third argument cycling 0..5, and a rotation step from
        // 0 to 3.
        return shapes.mapIndexed { i, pts -> TanPiece(i, pts, i % 6) to rng.nextInt(4) }
    }
}
