/*
 * Holds a question with its choices and integer answer; type and proof have defaults.
 */
package fr.solnenor.ecole

data class StoryQ(val prompt: String, val choices: List<String>, val answer: Int, val type: String = "", val proof: String = "")
