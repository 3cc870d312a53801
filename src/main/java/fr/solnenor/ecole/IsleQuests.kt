package fr.solnenor.ecole

/** Les quêtes de l'île, réparties en rounds. */
object IsleQuests {
    const val COUNT = 6
    const val FIRST = 3
    const val PER_ROUND = 3

    /** Emplacement d'une quête dans son round (0..2), ou -1 hors bornes. */
    fun slot(q: Int): Int = if (q in 0 until COUNT) q % PER_ROUND else -1
    /**
     * Clamped first, so any input gives round 0 or 1; q=4 gives round 1, slot 1.
     */
    fun round(q: Int): Int = q.coerceIn(0, COUNT - 1) / PER_ROUND
}
