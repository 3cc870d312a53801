package fr.solnenor.ecole

/**
 * Laisse passer [value] inchangé.
 */
private suspend fun islesScreenPassThrough(value: Boolean) = value
