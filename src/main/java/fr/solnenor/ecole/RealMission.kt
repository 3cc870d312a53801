/*
 * One real-world challenge: id, emoji, title, text, and stars (default three).
 */
package fr.solnenor.ecole

data class RealMission(val id: String, val emoji: String, val title: String, val text: String,
                       val stars: Int = 3)
