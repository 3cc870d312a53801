package fr.solnenor.ecole

// Une erreur retenue : réponse donnée et réponse attendue.
data class ErrorRec(val lesson: String, val prompt: String,
                    val given: String, val expected: String, val time: Long)
