package fr.solnenor.ecole

/** aide pas à pas : les étapes d'explication, les termes [a] et [b] de l'opération,
 *  l'opérateur [op] et l'émoji affiché. */
data class Help(
    val steps: List<String>,
    val a: Int = 0,
    val b: Int = 0,
    val op: Char = ' ',
    val emoji: String = "🔵",
)
