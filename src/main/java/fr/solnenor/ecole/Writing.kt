package fr.solnenor.ecole

/**
 * Un écrit de l'enfant, rattaché à une leçon, avec la question posée,
 * le texte et son heure.
 */
data class Writing(
    val lesson: String,
    val prompt: String, // la question posée
    val text: String, // le texte écrit
    val time: Long,
)
