package fr.solnenor.ecole

import kotlin.random.Random

// ═══════════════════════════════════════════════════════════════════════
//  Rotations — formes, géométrie et génération des quiz de rotation
// ═══════════════════════════════════════════════════════════════════════
object Rotations {

    /** 5 formes, cases en (x, y). */
    val SHAPES: Map<String, List<Pair<Int, Int>>> = mapOf(
        "L" to listOf(0 to 0, 0 to 1, 0 to 2, 1 to 2),          // L classique
        "P" to listOf(0 to 0, 1 to 0, 0 to 1, 1 to 1, 0 to 2),  // P
        "F" to listOf(1 to 0, 2 to 0, 0 to 1, 1 to 1, 1 to 2),  // F
        "N" to listOf(1 to 0, 1 to 1, 0 to 2, 1 to 2, 0 to 3),  // N
        "Y" to listOf(1 to 0, 0 to 1, 1 to 1, 1 to 2, 1 to 3),  // Y
    )

    // --- géométrie pure ---

    /** Ramène à l'origine + forme canonique (pour comparer). */
    fun norm(c: List<Pair<Int, Int>>): Set<Pair<Int, Int>> {
        // minOf throws on an empty list. Example: (2,3),(2,4) → (0,0),(0,1).
        val minX = c.minOf { it.first }
        val minY = c.minOf { it.second }
        // A set ignores cell order, so the same cells in another order compare equal.
        return c.map { (it.first - minX) to (it.second - minY) }.toSet()
    }

    /** 1 rotation de 90° : (x,y) → (-y,x). */
    fun rot(c: List<Pair<Int, Int>>): List<Pair<Int, Int>> =
        c.map { (x, y) -> -y to x }

    /** Reflet horizontal : (x,y) → (-x,y). */
    fun mirror(c: List<Pair<Int, Int>>): List<Pair<Int, Int>> =
        c.map { (x, y) -> -x to y }

    /** `k` rotations de 90°. */
    fun turned(c: List<Pair<Int, Int>>, k: Int): List<Pair<Int, Int>> {
        var r = c
        // The double modulo keeps negative k in 0..3: k = -1 gives 3 turns.
        repeat(((k % 4) + 4) % 4) { r = rot(r) }
        return r
    }

    /** `cand` est-il une rotation de `model` (0 à 3 × 90°) ? */
    fun isRotation(model: List<Pair<Int, Int>>, cand: List<Pair<Int, Int>>): Boolean {
        // Shapes are normalized first because rot moves cells into negative coordinates.
        for (k in 0..3) if (norm(turned(model, k)) == norm(cand)) return true
        return false
    }

    // --- génération : jusqu'à 4 candidats (1 bonne + reflets), ordre mélangé ---

    /** Retour : (modèle, candidats, index de la bonne). */
    fun make(name: String, seed: Int): Triple<List<Pair<Int, Int>>, List<List<Pair<Int, Int>>>, Int> {
        // The same seed always gives the same quiz.
        val rng = Random(seed)
        // An unknown name falls back to "L".
        val model = SHAPES[name] ?: SHAPES.getValue("L")

        // bonne réponse = modèle tourné de 1 à 3 crans
        val right = turned(model, 1 + rng.nextInt(3))

        // rotation + réflexion du modèle, dédoublonnées, hors rotations du modèle
        val others = (0..3).shuffled(rng)
            .map { turned(mirror(model), it) }
            .distinctBy { norm(it) }
            .filter { !isRotation(model, it) }

        // At most 4 options; a shape whose reflections are all rotations of itself leaves only the
        // right answer.
        val opts = (others.take(3) + listOf(right)).shuffled(rng)
        // Others never match a rotation, so the first match is the right answer.
        val answer = opts.indexOfFirst { norm(it) == norm(right) }
        return Triple(model, opts, answer)
    }
}
