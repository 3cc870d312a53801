package fr.solnenor.ecole

/** Une question de maths : l'énoncé, une image facultative [vis], la réponse et
    les choix proposés, avec l'aide en image [help] et en texte [helpText].
    [clue] est un indice facultatif. */
data class MathQ(
    val prompt: String,
    val vis: Vis?,
    val answer: Int,
    val choices: List<Int>,
    val help: Vis,
    val helpText: String,
    val names: Map<Int, String> = emptyMap(),
    val form: String = "",
    val seek: String? = null,
    val seekChoices: List<String> = emptyList(),
    val clue: String? = null,
)
