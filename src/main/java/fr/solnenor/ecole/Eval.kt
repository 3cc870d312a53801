package fr.solnenor.ecole

// Une interrogation.
data class Eval(val id: String, val day: Long, val title: String,
                val lessons: List<String>)
