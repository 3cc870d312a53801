package fr.solnenor.ecole

/** Une planche de patterns : ce qui est montré, la suite juste, des choix, et l'astuce. */
data class Seq(val shown: List<String>, val answer: String, val choices: List<String>, val hint: String)
