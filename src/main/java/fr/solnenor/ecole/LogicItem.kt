/*
 * Describes one item in a logic puzzle, with its emoji and its positive and negative verbs.
 */
package fr.solnenor.ecole

data class LogicItem(val name: String, val emoji: String, val verb: String, val neg: String)
