/*
 * Holds a type string, an optional title and a text as one immutable value.
 */
package fr.solnenor.ecole

data class Block(val type: String, val title: String?, val text: String)
