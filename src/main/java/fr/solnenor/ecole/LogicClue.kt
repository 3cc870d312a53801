package fr.solnenor.ecole

/**
 * Indice d'une énigme de logique : la personne [person] a (ou n'a pas, selon [has])
 * l'objet [item].
 */
data class LogicClue(val person: Int, val item: Int, val has: Boolean)
