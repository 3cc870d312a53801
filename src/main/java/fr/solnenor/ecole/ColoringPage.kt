package fr.solnenor.ecole

/**
 * Une planche de coloriage décrite dans assets/coloriages/index.json.
 */
data class ColoringPage(
    val id: String,   // nom de fichier (sans extension) dans assets/coloriages/
    val title: String,
    val theme: String,
)
