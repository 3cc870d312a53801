package fr.solnenor.ecole

/**
 * One notion within a math domain.
 */
data class Notion(val id: String, val domain: MathDomain, val title: String)
