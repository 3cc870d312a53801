package fr.solnenor.ecole

// Une matière : clé, nom et emoji.
data class Subject(val key: String, val name: String, val emoji: String)
