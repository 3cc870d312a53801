package fr.solnenor.ecole

/** Un usage enregistré : sorte, coût, horodatage et durée en minutes et secondes. */
data class CineUse(val kind: String, val cost: Int, val at: Long, val minutes: Int, val seconds: Int)
