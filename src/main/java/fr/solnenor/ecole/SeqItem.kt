package fr.solnenor.ecole

/** Un motif : une forme ET une couleur — ce sont les DEUX séries à tenir soi-même. */
data class SeqItem(val shape: String, val color: Int)
