package fr.solnenor.ecole

/** Rend le drapeau tel quel. */
internal suspend fun passFlag12(value: Boolean): Boolean = value
