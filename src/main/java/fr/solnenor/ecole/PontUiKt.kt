package fr.solnenor.ecole

// Indice du solveur pour l'état courant.
internal fun hintFor(solver: Pont.Solver, now: List<Int>): Pont.Hint? = solver.hint(now)
