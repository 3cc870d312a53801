package fr.solnenor.ecole

// Message d'un parent à un enfant.
data class ParentMsg(
    val id: String,
    val to: String,
    val from: String,
    val text: String,
    val at: Long,
    val goal: String?,
    val n: Int,
    val until: Long,
    val stars: Int,
)
