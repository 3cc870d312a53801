/*
 * Holds one drawing lesson's id, title and ordered step strings.
 */
package fr.solnenor.ecole

data class DrawLesson(val id: String, val title: String, val steps: List<String>)
