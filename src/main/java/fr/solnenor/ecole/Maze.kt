package fr.solnenor.ecole

/** A maze: its map rows, best, repeat flag and tip. */
class Maze(val map: List<String>, val best: Int, val repeat: Boolean, val tip: String)
