package fr.solnenor.ecole

// Indice du solveur pour l'état s.
internal fun hintSearch(solver: Pousse.Solver, s: Long): Pousse.Move? = solver.hint(s)
