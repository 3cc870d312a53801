package fr.solnenor.ecole

/**
 * Un sticker de l'album : son id ("dino-3"), sa page, et s'il est brillant (plus rare au tirage).
 */
data class Sticker(val id: String, val page: String, val shiny: Boolean)
