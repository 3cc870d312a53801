package fr.solnenor.ecole

/**
 * Le crédit d'une voix enregistrée : le mot, son auteur, sa licence et le
 * lien vers la source.
 */
data class VoiceCredit(
    val word: String,
    val author: String,
    val licence: String,
    val link: String,
)
