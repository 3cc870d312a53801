package fr.solnenor.ecole

/**
 * Une vidéo du catalogue (titre, chaîne, durée et profils d'enfants).
 */
data class CineVideo(
    val id: String,
    val title: String,
    val channel: String,
    val seconds: Int,
    val kids: List<String>
) {
    /** Nom du fichier vidéo. */
    val file: String get() = "$id.mp4"
    /** Nom de la miniature. */
    val thumb: String get() = "$id.jpg"
    /** Durée arrondie à la minute la plus proche, au moins 1. */
    val minutes: Int get() = maxOf(1, (seconds + 30) / 60)
}
