package fr.solnenor.ecole

import kotlin.random.Random
import kotlin.ranges.IntRange

/** Une forme d'exercice : [build] fabrique une question pour un palier donné. */
class MathForm(
    val id: String,
    val label: String,
    /** Paliers où la forme s'applique. Défaut = 0..2. */
    val phases: IntRange = 0..2,
    private val build: (Int, Random) -> MathQ,
) {
    /** [id] cousu sur la question, pour savoir quelle forme l'a produite. */
    fun make(phase: Int, r: Random): MathQ = build(phase, r).copy(form = id)
}
