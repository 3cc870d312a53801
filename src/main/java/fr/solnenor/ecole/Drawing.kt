/*
 * Immutable record of one drawing; meta defaults to an empty string when omitted.
 */
package fr.solnenor.ecole

data class Drawing(val title: String, val file: String, val label: String,
                   val time: Long, val meta: String = "")
