package fr.solnenor.ecole

/**
 * Demande au solveur le coup conseillé pour la position `s`.
 */
class AskHintH(
    private val solver: Glisse.Solver,
    private val s: Long,
) {
    /**
     * A null answer from the solver is returned unchanged, so callers must handle it.
     */
    operator fun invoke(): Glisse.Move? = solver.hint(s)
}
