/*
 * Holds a skill's id, display name and emoji, with no behavior.
 */
package fr.solnenor.ecole

data class Skill(val id: String, val name: String, val emoji: String)
