/*
 * Plain value holder for a level: its number n, name, emoji and an integer from.
 */
package fr.solnenor.ecole

data class Level(val n: Int, val name: String, val emoji: String, val from: Int)
