package fr.solnenor.ecole

/** Une chaîne du catalogue : libellé affiché, âge conseillé et thèmes. */
data class CineChannel(
    val id: String,
    val label: String,
    val age: Int,
    val themes: List<String>
)
