package fr.solnenor.ecole

/** A ball on the board: an id, its row and its column. */
data class PBall(val id: Int, val r: Int, val c: Int)
