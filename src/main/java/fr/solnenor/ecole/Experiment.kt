/*
 * Holds one experiment's data as read-only properties: text fields, an adult flag and two string
 * lists.
 */
package fr.solnenor.ecole

/**
 * As a data class, equals and hashCode compare all ten properties, not only id.
 */
data class Experiment(
    val id: String,
    val title: String,
    val emoji: String,
    val adult: Boolean,
    val duration: String,
    val materials: List<String>,
    val steps: List<String>,
    val safety: String,
    val question: String,
    val explain: String
)
