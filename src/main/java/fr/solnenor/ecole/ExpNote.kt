package fr.solnenor.ecole

// Une note libre, datée.
data class ExpNote(val id: String, val note: String, val time: Long)
