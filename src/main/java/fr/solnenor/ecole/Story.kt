package fr.solnenor.ecole

/**
 * pics numbers become <id>_<n>.webp image names, and cover adds <id>_c.webp, both in StoryCache.
 */
data class Story(
    val id: String,
    val kind: String,           // heros | dodo | lecture | serie
    val title: String,
    val emoji: String,
    val minutes: Int,
    val paragraphs: List<String>,
    val questions: List<StoryQ>,
    val level: String = "",
    // Nom du fichier audio de l'histoire ; null si aucun
    val audio: String? = null,
    // Début de chaque paragraphe dans l'audio
    val starts: List<Int> = emptyList(),
    // Illustrations : couverture présente ou non, et numéros des images par bloc
    val cover: Boolean = false,
    val pics: List<Int> = emptyList()
)
