package fr.solnenor.ecole

/** Idée de cadeau : un emoji, un nom et un coût. */
data class GiftIdea(val emoji: String, val name: String, val cost: Int)
