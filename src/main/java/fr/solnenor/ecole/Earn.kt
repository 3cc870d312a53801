package fr.solnenor.ecole

// Une note par session et par enfant.
data class Earn(val kid: String, val asked: Int, val got: Int,
                val lesson: Boolean, val bonusLeft: Int,
                val at: Long, val again: Boolean = false,
                val game: Boolean = false, val icons: Boolean = false)
