/*
 * Names four phases; ordinal and compareTo follow their declared order.
 */
package fr.solnenor.ecole

enum class Phase { READY, LISTENING, MANUAL, DONE }
