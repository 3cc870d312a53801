package fr.solnenor.ecole

/** Rend le drapeau tel quel. */
internal suspend fun passFlag7(value: Boolean): Boolean = value
