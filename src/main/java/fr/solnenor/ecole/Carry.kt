/*
 * Holds a nullable word and four floats as shared, mutable global state.
 */
package fr.solnenor.ecole

object Carry { var word: String? = null; var x = 0f; var y = 0f; var px = 0f; var py = 0f }
